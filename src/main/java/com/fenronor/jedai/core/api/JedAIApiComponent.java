/*
 * Dagger component that combines CoreModule and ApiModule with a CoreComponent dependency to
 * supply JedAIApiWrapper and to field-inject JedAIApiWrapperThreadSafe. Its builder takes the
 * Context and main-thread Handler as bound instances before build.
 */
package com.fenronor.jedai.core.api;

import android.content.Context;
import android.os.Handler;

import com.fenronor.jedai.core.internal.CoreComponent;
import com.fenronor.jedai.core.internal.CoreModule;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Named;

@ApiScope
@Component(
        dependencies = {CoreComponent.class},
        modules = {CoreModule.class, ApiModule.class})
public interface JedAIApiComponent {

    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder context(Context context);

        @BindsInstance
        Builder handler(@Named("main") Handler handler);

        Builder coreComponent(CoreComponent coreComponent);

        Builder apiModule(ApiModule apiModule);

        JedAIApiComponent build();
    }

    JedAIApiWrapper provideJedAIApiWrapper();

    void inject(JedAIApiWrapperThreadSafe jedAIApiWrapperThreadSafe);

}
