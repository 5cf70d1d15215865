package com.fenronor.jedai.core.api;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;

import com.fenronor.jedai.common.DevTools;
import com.fenronor.jedai.core.internal.AnalyticsStorage;
import com.fenronor.jedai.core.internal.GlobalSettings;
import com.fenronor.jedai.core.internal.VisitHistory;
import com.fenronor.jedai.core.internal.VisitManager;
import com.fenronor.jedai.core.internal.LocationHistory;
import com.fenronor.jedai.core.internal.CharPairScrambler;
import com.fenronor.jedai.core.internal.PoiManager;
import com.fenronor.jedai.core.internal.EventManager;
import com.fenronor.jedai.core.internal.Scheduler;
import com.fenronor.jedai.core.internal.AlarmWatchdogManagerFactory;
import com.fenronor.jedai.core.internal.AlarmWatchdogManager;
import com.fenronor.jedai.core.internal.WatchdogManager;
import com.fenronor.jedai.core.internal.JedAITimer;
import com.fenronor.jedai.core.internal.ReportIdCreator;
import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.CoreComponent;
import com.fenronor.jedai.core.internal.AlarmUtilFactory;
import com.fenronor.jedai.core.internal.CrashHandler;
import com.fenronor.jedai.core.internal.AlarmUtil;
import com.fenronor.jedai.core.internal.CoreModule;
import com.fenronor.jedai.core.internal.AlarmManagerModule;
import com.fenronor.jedai.core.internal.WatchdogModuleProvider;
import com.fenronor.jedai.core.internal.SystemTime;
import com.fenronor.jedai.core.internal.ReportManager;
import com.fenronor.jedai.core.internal.CharPairMixer;
import com.fenronor.jedai.core.internal.CharIndexMixer;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerJedAIApiComponent implements JedAIApiComponent {
  private Provider<Context> contextProvider;

  private Provider<JedAITimer> provideJedaiTimerProvider;

  private Provider<AlarmManager> provideAlarmManagerProvider;

  private Provider<AlarmUtil> alarmUtilProvider;

  private Provider<AnalyticsStorage> provideAnalyticsStorageProvider;

  private Provider<AlarmWatchdogManager> alarmWatchdogManagerProvider;

  private Provider<WatchdogManager> provideWatchdogManagerProvider;

  private Provider<GlobalSettings> provideGlobalSettingsProvider;

  private Provider<Scheduler> provideSchedulerProvider;

  private Provider<ReportManager> provideReportManagerProvider;

  private Provider<JedAIJobFactory> jedAIJobFactoryProvider;

  private Provider<String> provideBaseUrlProvider;

  private Provider<SystemTime> provideSystemTimeProvider;

  private Provider<ReportIdCreator> provideReportIDCreatorProvider;

  private Provider<DeviceProperties> provideDevicePropertiesProvider;

  private Provider<JedAIScheduledReportsInventory> jedAIScheduledReportsInventoryProvider;

  private Provider<CrashHandler> provideCrashHandlerProvider;

  private Provider<PoiManager> providePoiManagerProvider;

  private Provider<VisitManager> provideVisitManagerProvider;

  private Provider<VisitHistory> provideVisitHistoryProvider;

  private Provider<LocationHistory> provideLocationHistoryProvider;

  private Provider<EventManager> provideEventManagerProvider;

  private Provider<DevTools> provideDevToolsProvider;

  private Provider<JedAIApiWrapper> jedAIApiWrapperProvider;

  private MembersInjector<JedAIApiWrapperThreadSafe> jedAIApiWrapperThreadSafeMembersInjector;

  private DaggerJedAIApiComponent(DaggerJedAIApiComponent.Builder builder) {
    initialize(builder);
  }

  public static JedAIApiComponent.Builder builder() {
    return new DaggerJedAIApiComponent.Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final DaggerJedAIApiComponent.Builder builder) {

    this.contextProvider = InstanceFactory.create(builder.context);
    this.provideJedaiTimerProvider = new JedaiTimerProvider(builder.coreComponent);
    this.provideAlarmManagerProvider =
        DoubleCheck.provider(AlarmManagerModule.create(builder.watchdogModule, contextProvider));
    this.alarmUtilProvider =
        DoubleCheck.provider(
            AlarmUtilFactory.create(contextProvider, provideAlarmManagerProvider));
    this.provideAnalyticsStorageProvider = new AnalyticsStorageProvider(builder.coreComponent);
    this.alarmWatchdogManagerProvider =
        DoubleCheck.provider(
            AlarmWatchdogManagerFactory.create(
                alarmUtilProvider, contextProvider, provideAnalyticsStorageProvider));
    this.provideWatchdogManagerProvider =
        DoubleCheck.provider(
            WatchdogModuleProvider.create(builder.watchdogModule, alarmWatchdogManagerProvider));
    this.provideGlobalSettingsProvider = new GlobalSettingsProvider(builder.coreComponent);
    this.provideSchedulerProvider = new SchedulerProvider(builder.coreComponent);
    this.provideReportManagerProvider = new ReportManagerProvider(builder.coreComponent);
    this.jedAIJobFactoryProvider = JedAIJobFactory_Factory.create(provideReportManagerProvider);
    this.provideBaseUrlProvider = new BaseUrlProvider(builder.coreComponent);
    this.provideSystemTimeProvider = new SystemTimeProvider(builder.coreComponent);
    this.provideReportIDCreatorProvider = new ReportIdCreatorProvider(builder.coreComponent);
    this.provideDevicePropertiesProvider = new DevicePropertiesProvider(builder.coreComponent);
    this.jedAIScheduledReportsInventoryProvider =
        DoubleCheck.provider(
            JedAIScheduledReportsInventory_Factory.create(
                contextProvider,
                provideBaseUrlProvider,
                provideAnalyticsStorageProvider,
                provideSystemTimeProvider,
                provideReportIDCreatorProvider,
                provideDevicePropertiesProvider));
    this.provideCrashHandlerProvider = new CrashHandlerProvider(builder.coreComponent);
    this.providePoiManagerProvider = new PoiManagerProvider(builder.coreComponent);
    this.provideVisitManagerProvider = new VisitManagerProvider(builder.coreComponent);
    this.provideVisitHistoryProvider = new VisitHistoryProvider(builder.coreComponent);
    this.provideEventManagerProvider = new EventManagerProvider(builder.coreComponent);
    this.provideDevToolsProvider = new DevToolsProvider(builder.coreComponent);
    this.provideLocationHistoryProvider = new LocationHistoryProvider(builder.coreComponent);
    this.jedAIApiWrapperProvider =
        DoubleCheck.provider(
            JedAIApiWrapper_Factory.create(
                contextProvider,
                provideJedaiTimerProvider,
                provideWatchdogManagerProvider,
                provideGlobalSettingsProvider,
                provideSchedulerProvider,
                jedAIJobFactoryProvider,
                provideReportManagerProvider,
                jedAIScheduledReportsInventoryProvider,
                provideDevicePropertiesProvider,
                provideAnalyticsStorageProvider,
                provideCrashHandlerProvider,
                providePoiManagerProvider,
                provideVisitManagerProvider,
                provideVisitHistoryProvider,
                provideEventManagerProvider,
                provideSystemTimeProvider,
                provideDevToolsProvider,
                provideLocationHistoryProvider));
    this.jedAIApiWrapperThreadSafeMembersInjector =
        JedAIApiWrapperThreadSafe_MembersInjector.create(jedAIApiWrapperProvider);
  }

  @Override
  public final JedAIApiWrapper provideJedAIApiWrapper() {
    return jedAIApiWrapperProvider.get();
  }

  @Override
  public final void inject(JedAIApiWrapperThreadSafe jedAIApiWrapperThreadSafe) {
    jedAIApiWrapperThreadSafeMembersInjector.injectMembers(jedAIApiWrapperThreadSafe);
  }

  static final class Builder implements JedAIApiComponent.Builder {
    private static char thirdKey = '\u89ec';
    private static char fourthKey = '\u5779';
    private static int shadow;
    private static char firstKey = '\u8f39';
    private static char secondKey = '\u1cbb';
    private static int counter = 1;

    private Context context;

    private CoreModule watchdogModule;

    private Handler handler;

    private CoreComponent coreComponent;

    private Builder() {}

    @Override
    public final JedAIApiComponent.Builder apiModule(ApiModule apiModule) {
      int step = counter + 103;
      shadow = step % 128;
      DaggerJedAIApiComponent.Builder builder;
      if ((step % 2 != 0 ? 60 : 74) != 60) {
        builder = apiModuleImpl(apiModule);
      } else {
        builder = apiModuleImpl(apiModule);
        int crash = ((Object[]) null).length;
      }
      int endStep = shadow + 95;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return builder;
    }

    @Override
    public final JedAIApiComponent.Builder context(Context context) {
      int step = shadow + 103;
      counter = step % 128;
      int parity = step % 2;
      int zero = 0;
      DaggerJedAIApiComponent.Builder builder;
      if ((parity == 0 ? 1 : 0) != 0) {
        builder = contextImpl(context);
        ((DaggerJedAIApiComponent.Builder) null).getHash();
      } else {
        builder = contextImpl(context);
      }
      int endStep = shadow + 109;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 1 : zero) != 0) {
        int crash = ((Object[]) null).length;
      }
      return builder;
    }

    @Override
    public final JedAIApiComponent.Builder coreComponent(CoreComponent coreComponent) {
      int step = shadow + 97;
      counter = step % 128;
      int parity = step % 2;
      DaggerJedAIApiComponent.Builder builder = coreComponentImpl(coreComponent);
      int endStep = shadow + 117;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return builder;
    }

    @Override
    public final JedAIApiComponent.Builder handler(Handler handler) {
      int step = counter + 101;
      shadow = step % 128;
      int parity = step % 2;
      DaggerJedAIApiComponent.Builder builder = handlerImpl(handler);
      int endStep = counter + 99;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return builder;
    }

    @Override
    public final JedAIApiComponent build() {
      int step = counter + 5;
      shadow = step % 128;
      int parity = step % 2;
      if (watchdogModule == null) {
        this.watchdogModule = new CoreModule();
        int moduleStep = shadow + 67;
        counter = moduleStep % 128;
        int moduleParity = moduleStep % 2;
      }
      if (this.coreComponent == null) {
        throw new IllegalStateException(new StringBuilder().append(CoreComponent.class.getCanonicalName())
            .append(decodeText("").intern()).toString());
      }
      if (this.context == null) {
        throw new IllegalStateException(new StringBuilder().append(Context.class.getCanonicalName())
            .append(decodeText("").intern()).toString());
      }
      if (this.handler == null) {
        throw new IllegalStateException(new StringBuilder().append(Handler.class.getCanonicalName())
            .append(decodeText("").intern()).toString());
      }
      return new DaggerJedAIApiComponent(this);
    }

    public final DaggerJedAIApiComponent.Builder contextImpl(Context context) {
      int step = shadow + 97;
      counter = step % 128;
      int parity = step % 2;
      this.context = Preconditions.checkNotNull(context);
      int endStep = counter + 87;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return this;
    }

    public final DaggerJedAIApiComponent.Builder handlerImpl(Handler handler) {
      int step = counter + 93;
      shadow = step % 128;
      int parity = step % 2;
      this.handler = Preconditions.checkNotNull(handler);
      int endStep = shadow + 111;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return this;
    }

    public final DaggerJedAIApiComponent.Builder coreComponentImpl(CoreComponent coreComponent) {
      int step = shadow + 59;
      counter = step % 128;
      int parity = step % 2;
      this.coreComponent = Preconditions.checkNotNull(coreComponent);
      int endStep = shadow + 113;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 0 : 1) != 1) {
        ((DaggerJedAIApiComponent.Builder) null).getHash();
      }
      return this;
    }

    public final DaggerJedAIApiComponent.Builder apiModuleImpl(ApiModule apiModule) {
      int step = shadow + 95;
      counter = step % 128;
      if ((step % 2 == 0 ? 43 : 47) == 43) {
        int crash = 14 / 0;
      }
      return this;
    }

    private static String decodeText(String encoded) {
      Object source = encoded;
      int step = counter + 73;
      shadow = step % 128;
      int parity = step % 2;
      if (encoded != null) {
        int convertStep = counter + 3;
        shadow = convertStep % 128;
        if ((convertStep % 2 != 0 ? 0 : 1) != 0) {
          source = encoded.toCharArray();
        } else {
          source = encoded.toCharArray();
          int crash = 20 / 0;
        }
      }
      char[] input = (char[]) source;
      char[] output = new char[input.length];
      char[] pair = new char[2];
      int index = 0;
      while (index < input.length) {
        int loopStep = shadow + 111;
        counter = loopStep % 128;
        int loopParity = loopStep % 2;
        pair[0] = input[index];
        int next = index + 1;
        pair[1] = input[next];
        CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
        output[index] = pair[0];
        output[next] = pair[1];
        index += 2;
        int afterStep = counter + 55;
        shadow = afterStep % 128;
        if (afterStep % 2 != 0) {}
      }
      char length = output[0];
      return new String(output, 1, length);
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class DevToolsProvider implements Provider<DevTools> {
    private static int counter = 1;
    private static int indexBase = -99898955;
    private static int lengthBias = 67;
    private static int shadow;
    private static int charBase = -588515561;
    private static byte[] table = {};
    private final CoreComponent coreComponent;

    DevToolsProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public DevTools get() {
      int step = shadow + 71;
      counter = step % 128;
      DevTools tools;
      if ((step % 2 == 0 ? 23 : 99) != 99) {
        tools = createInstance();
        int crash = ((Object[]) null).length;
      } else {
        tools = createInstance();
      }
      return tools;
    }

    public DevTools createInstance() {
      int step = counter + 105;
      shadow = step % 128;
      int parity = step % 2;
      DevTools tools = Preconditions.checkNotNull(coreComponent.provideDevTools(), decodeText((short) 0, 588515628, -11, 99898955, (byte) 0).intern());
      int endStep = shadow + 111;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 0 : 1) != 0) {
        return tools;
      }
      int crash = 59 / 0;
      return tools;
    }

    private static String decodeText(short delta, int charSeed, int lengthSeed, int indexSeed, byte mask) {
      StringBuilder builder = new StringBuilder();
      int count = lengthSeed + lengthBias;
      int fromTable;
      if ((count == -1 ? 1 : 0) == 1) {
        int checkStep = counter + 25;
        shadow = checkStep % 128;
        if (checkStep % 2 == 0) {
          fromTable = 1;
        } else {
          fromTable = 0;
        }
      } else {
        fromTable = 0;
      }
      if ((fromTable != 0 ? 1 : 0) != 0) {
        if (table != null) {
          int tableStep = counter + 111;
          shadow = tableStep % 128;
          count = (byte) ((tableStep % 2 != 0 ? 74 : 11) != 74 ? table[indexBase + indexSeed] + lengthBias : table[indexBase + indexSeed] % lengthBias);
        } else {
          count = (short) (((short[]) null)[indexBase + indexSeed] + lengthBias);
        }
      }
      if ((count > 0 ? 1 : 0) != 0) {
        int position = indexSeed + count - 2 + indexBase + (fromTable != 0 ? 1 : 0);
        char current = (char) (charSeed + charBase);
        builder.append(current);
        int startStep = counter + 111;
        shadow = startStep % 128;
        int startParity = startStep % 2;
        for (int index = 1; (index < count ? 95 : 22) != 22; index++) {
          if ((table != null ? 39 : 12) != 39) {
            current += (short) (((short[]) null)[position] + delta) ^ mask;
            position--;
          } else {
            int loopStep = counter + 63;
            shadow = loopStep % 128;
            int nextPosition;
            int increment;
            if ((loopStep % 2 != 0 ? 1 : 0) != 1) {
              byte[] bytes = table;
              nextPosition = position - 1;
              increment = (byte) (bytes[position] + delta) ^ mask;
            } else {
              byte[] bytes = table;
              nextPosition = position + 94;
              increment = (byte) (bytes[position] + delta) | mask;
            }
            current += increment;
            position = nextPosition;
          }
          builder.append(current);
        }
      }
      return builder.toString();
    }
  }

  static class EventManagerProvider implements Provider<EventManager> {
    private static int counter = 1;
    private static char gridKey = '\u0005';
    private static int shadow;
    private static char[] alphabet = {};
    private final CoreComponent coreComponent;

    EventManagerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public EventManager get() {
      int step = counter + 53;
      shadow = step % 128;
      int parity = step % 2;
      EventManager manager = createInstance();
      int endStep = counter + 91;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return manager;
    }

    public EventManager createInstance() {
      int step = counter + 55;
      shadow = step % 128;
      EventManager manager;
      int length;
      int subtrahend;
      if ((step % 2 != 0 ? 0 : 1) != 1) {
        manager = coreComponent.provideEventManager();
        length = 66;
        subtrahend = 86;
      } else {
        manager = coreComponent.provideEventManager();
        length = 56;
        subtrahend = 36;
      }
      return Preconditions.checkNotNull(manager, decodeText("", length, (byte) subtrahend).intern());
    }

    private static String decodeText(String encoded, int length, byte subtrahend) {
      Object source = encoded;
      int step = counter + 77;
      shadow = step % 128;
      if (step % 2 != 0) {
        int crash = 8 / 0;
        if (encoded != null) {
          source = encoded.toCharArray();
        }
      } else if (encoded != null) {
        source = encoded.toCharArray();
      }
      char[] input = (char[]) source;
      char[] letters = alphabet;
      char key = gridKey;
      char[] output = new char[length];
      if ((length % 2 != 0 ? 42 : 7) == 42) {
        length--;
        output[length] = (char) (input[length] - subtrahend);
      }
      if (length > 1) {
        for (int index = 0; (index < length ? 1 : 0) != 0; index += 2) {
          int loopStep = counter + 111;
          shadow = loopStep % 128;
          int loopParity = loopStep % 2;
          char first = input[index];
          int next = index + 1;
          char second = input[next];
          if ((first == second ? 1 : 0) != 0) {
            output[index] = (char) (first - subtrahend);
            output[next] = (char) (second - subtrahend);
          } else {
            int firstRow = CharIndexMixer.rowOf(first, key);
            int firstColumn = CharIndexMixer.columnOf(first, key);
            int secondRow = CharIndexMixer.rowOf(second, key);
            int secondColumn = CharIndexMixer.columnOf(second, key);
            if (firstColumn == secondColumn) {
              int nextFirstRow = CharIndexMixer.wrapNext(firstRow, key);
              int nextSecondRow = CharIndexMixer.wrapNext(secondRow, key);
              int firstCell = CharIndexMixer.cellIndex(nextFirstRow, firstColumn, key);
              int secondCell = CharIndexMixer.cellIndex(nextSecondRow, secondColumn, key);
              output[index] = letters[firstCell];
              output[next] = letters[secondCell];
            } else if (firstRow == secondRow) {
              int rowStep = counter + 49;
              shadow = rowStep % 128;
              int rowParity = rowStep % 2;
              int nextFirstColumn = CharIndexMixer.wrapNext(firstColumn, key);
              int nextSecondColumn = CharIndexMixer.wrapNext(secondColumn, key);
              int firstCell = CharIndexMixer.cellIndex(firstRow, nextFirstColumn, key);
              int secondCell = CharIndexMixer.cellIndex(secondRow, nextSecondColumn, key);
              output[index] = letters[firstCell];
              output[next] = letters[secondCell];
            } else {
              int firstCell = CharIndexMixer.cellIndex(firstRow, secondColumn, key);
              int secondCell = CharIndexMixer.cellIndex(secondRow, firstColumn, key);
              output[index] = letters[firstCell];
              output[next] = letters[secondCell];
            }
          }
        }
      }
      return new String(output);
    }
  }

  static class VisitHistoryProvider implements Provider<VisitHistory> {
    private static int counter = 1;
    private static long xorKey = 6011001991147397718L;
    private static int shadow;
    private final CoreComponent coreComponent;

    VisitHistoryProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public VisitHistory get() {
      int step = shadow + 81;
      counter = step % 128;
      VisitHistory history;
      if ((step % 2 == 0 ? 0 : 1) != 1) {
        history = createInstance();
        int crash = ((Object[]) null).length;
      } else {
        history = createInstance();
      }
      return history;
    }

    public VisitHistory createInstance() {
      int step = shadow + 81;
      counter = step % 128;
      int parity = step % 2;
      VisitHistory history = Preconditions.checkNotNull(coreComponent.provideVisitHistory(), decodeText("").intern());
      int endStep = shadow + 53;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return history;
    }

    private static String decodeText(String encoded) {
      Object source = encoded;
      int index = 1;
      if ((encoded != null ? 1 : 0) == 1) {
        int convertStep = counter + 85;
        shadow = convertStep % 128;
        if (convertStep % 2 != 0) {
          source = encoded.toCharArray();
          ((VisitHistoryProvider) null).getHash();
        } else {
          source = encoded.toCharArray();
        }
      }
      char[] input = (char[]) source;
      char seed = input[0];
      char[] output = new char[input.length - 1];
      while (index < input.length) {
        int loopStep = shadow + 105;
        counter = loopStep % 128;
        if ((loopStep % 2 == 0 ? 39 : 85) != 85) {
          output[index % 1] = (char) (int) (input[index] & index - seed & xorKey);
          index += 50;
          continue;
        }
        output[index - 1] = (char) (int) (input[index] ^ index * seed ^ xorKey);
        index++;
      }
      String result = new String(output);
      int endStep = shadow + 43;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 16 : 69) != 16) {
        return result;
      }
      int crash = 70 / 0;
      return result;
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class VisitManagerProvider implements Provider<VisitManager> {
    private static int counter = 1;
    private static int shadow;
    private static char[] table = {};
    private final CoreComponent coreComponent;

    VisitManagerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public VisitManager get() {
      int step = counter + 7;
      shadow = step % 128;
      int parity = step % 2;
      VisitManager manager = createInstance();
      int endStep = shadow + 5;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return manager;
    }

    public VisitManager createInstance() {
      int step = shadow + 45;
      counter = step % 128;
      int parity = step % 2;
      VisitManager manager = Preconditions.checkNotNull(coreComponent.provideVisitManager(), decodeText(true, new int[]{}, "").intern());
      int endStep = counter + 89;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return manager;
    }

    private static String decodeText(boolean reverse, int[] params, String encoded) {
      try {
        Object source = encoded;
        int step = shadow + 75;
        counter = step % 128;
        int parity = step % 2;
        int index = 0;
        if (encoded != null) {
          int convertStep = counter + 1;
          shadow = convertStep % 128;
          if ((convertStep % 2 != 0 ? 1 : 0) != 1) {
            source = encoded.getBytes("");
          } else {
            source = encoded.getBytes("");
            int crash = 91 / 0;
          }
        }
        byte[] bits = (byte[]) source;
        int offset = params[0];
        int length = params[1];
        int subtrahend = params[2];
        int rotation = params[3];
        char[] chars = table;
        char[] slice = new char[length];
        System.arraycopy(chars, offset, slice, 0, length);
        char[] decoded;
        if (bits != null) {
          decoded = new char[length];
          char previous = '\0';
          for (int position = 0; position < length; position++) {
            if ((bits[position] == 1 ? 2 : 12) != 2) {
              decoded[position] = (char) ((slice[position] << 1) - previous);
            } else {
              int bitStep = shadow + 65;
              counter = bitStep % 128;
              int bitParity = bitStep % 2;
              decoded[position] = (char) ((slice[position] << 1) + 1 - previous);
              int afterStep = counter + 109;
              shadow = afterStep % 128;
              if (afterStep % 2 != 0) {}
            }
            previous = decoded[position];
          }
        } else {
          decoded = slice;
        }
        if (rotation > 0) {
          char[] copy = new char[length];
          System.arraycopy(decoded, 0, copy, 0, length);
          int tail = length - rotation;
          System.arraycopy(copy, 0, decoded, tail, rotation);
          System.arraycopy(copy, rotation, decoded, 0, tail);
          int rotateStep = counter + 45;
          shadow = rotateStep % 128;
          int rotateParity = rotateStep % 2;
        }
        char[] output;
        if ((reverse ? 0 : 1) != 1) {
          int reverseStep = counter + 85;
          shadow = reverseStep % 128;
          int reverseParity = reverseStep % 2;
          output = new char[length];
          for (int position = 0; position < length; position++) {
            output[position] = decoded[length - position - 1];
          }
        } else {
          output = decoded;
        }
        if (subtrahend > 0) {
          for (; index < length; index++) {
            output[index] -= params[2];
          }
        }
        return new String(output);
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static class PoiManagerProvider implements Provider<PoiManager> {
    private static int counter = 1;
    private static int shadow;
    private static char[] table = {};
    private final CoreComponent coreComponent;

    PoiManagerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public PoiManager get() {
      int step = counter + 85;
      shadow = step % 128;
      PoiManager manager;
      if ((step % 2 != 0 ? 67 : 32) != 67) {
        manager = createInstance();
      } else {
        manager = createInstance();
        int crash = 31 / 0;
      }
      return manager;
    }

    public PoiManager createInstance() {
      int step = counter + 41;
      shadow = step % 128;
      int parity = step % 2;
      PoiManager manager = Preconditions.checkNotNull(coreComponent.providePoiManager(), decodeText(new int[]{}, "", true).intern());
      int endStep = shadow + 15;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 2 : 85) != 2) {
        return manager;
      }
      int crash = 91 / 0;
      return manager;
    }

    private static String decodeText(int[] params, String encoded, boolean reverse) {
      try {
        Object source = encoded;
        int step = counter + 21;
        shadow = step % 128;
        int parity = step % 2;
        if (encoded != null) {
          int convertStep = shadow + 89;
          counter = convertStep % 128;
          if ((convertStep % 2 == 0 ? 69 : 60) != 60) {
            source = encoded.getBytes("");
            int crash = ((Object[]) null).length;
          } else {
            source = encoded.getBytes("");
          }
        }
        byte[] bits = (byte[]) source;
        int offset = params[0];
        int length = params[1];
        int subtrahend = params[2];
        int rotation = params[3];
        char[] chars = table;
        char[] slice = new char[length];
        System.arraycopy(chars, offset, slice, 0, length);
        char[] decoded;
        if (bits != null) {
          decoded = new char[length];
          int bitsStep = shadow + 15;
          counter = bitsStep % 128;
          int bitsParity = bitsStep % 2;
          char previous = '\0';
          for (int position = 0; (position < length ? 56 : 63) != 63; position++) {
            if ((bits[position] == 1 ? 0 : 1) != 1) {
              int bitStep = counter + 93;
              shadow = bitStep % 128;
              if ((bitStep % 2 != 0 ? 35 : 17) != 35) {
                decoded[position] = (char) ((slice[position] << 1) + 1 - previous);
              } else {
                decoded[position] = (char) ((slice[position] - 1) / 1 >>> previous);
              }
            } else {
              decoded[position] = (char) ((slice[position] << 1) - previous);
            }
            previous = decoded[position];
          }
        } else {
          decoded = slice;
        }
        if (rotation > 0) {
          char[] copy = new char[length];
          System.arraycopy(decoded, 0, copy, 0, length);
          int tail = length - rotation;
          System.arraycopy(copy, 0, decoded, tail, rotation);
          System.arraycopy(copy, rotation, decoded, 0, tail);
        }
        char[] output;
        if ((reverse ? 9 : 48) != 48) {
          output = new char[length];
          int position = 0;
          while (position < length) {
            int loopStep = shadow + 75;
            counter = loopStep % 128;
            if (loopStep % 2 == 0) {
              output[position] = decoded[length * position % 0];
              position += 67;
              continue;
            }
            output[position] = decoded[length - position - 1];
            position++;
          }
        } else {
          output = decoded;
        }
        if (subtrahend > 0) {
          for (int position = 0; (position < length ? 1 : 0) != 0; position++) {
            int loopStep = counter + 119;
            shadow = loopStep % 128;
            int loopParity = loopStep % 2;
            output[position] -= params[2];
          }
        }
        return new String(output);
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static class LocationHistoryProvider implements Provider<LocationHistory> {
    private static int counter = 1;
    private static int shadow;
    private static int charShift = 2;
    private final CoreComponent coreComponent;

    LocationHistoryProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public LocationHistory get() {
      int step = shadow + 61;
      counter = step % 128;
      LocationHistory history;
      if ((step % 2 == 0 ? 32 : 2) != 2) {
        history = createInstance();
        ((LocationHistoryProvider) null).getHash();
      } else {
        history = createInstance();
      }
      return history;
    }

    public LocationHistory createInstance() {
      int step = counter + 45;
      shadow = step % 128;
      LocationHistory history;
      int rotation;
      int length;
      int offset;
      if ((step % 2 != 0 ? 13 : 76) != 76) {
        history = coreComponent.provideLocationHistory();
        rotation = 107;
        length = 69;
        offset = 100;
      } else {
        history = coreComponent.provideLocationHistory();
        rotation = 23;
        length = 56;
        offset = 97;
      }
      return Preconditions.checkNotNull(history, decodeText(rotation, length, true, offset, "").intern());
    }

    private static String decodeText(int rotation, int length, boolean reverse, int offset, String encoded) {
      Object source = encoded;
      int step = shadow + 23;
      counter = step % 128;
      if (step % 2 == 0) {
        int crash = ((Object[]) null).length;
        if ((encoded != null ? 1 : 0) == 1) {
          source = encoded.toCharArray();
        }
      } else if (encoded != null) {
        source = encoded.toCharArray();
      }
      char[] input = (char[]) source;
      char[] shifted = new char[length];
      for (int index = 0; (index < length ? 1 : 0) == 1; index++) {
        shifted[index] = (char) (input[index] + offset);
        shifted[index] -= charShift;
      }
      if (rotation > 0) {
        int rotateStep = shadow + 35;
        counter = rotateStep % 128;
        char[] copy;
        int tail;
        if (rotateStep % 2 == 0) {
          copy = new char[length];
          System.arraycopy(shifted, 0, copy, 0, length);
          System.arraycopy(copy, 1, shifted, length - rotation, rotation);
          tail = length + rotation;
        } else {
          copy = new char[length];
          System.arraycopy(shifted, 0, copy, 0, length);
          tail = length - rotation;
          System.arraycopy(copy, 0, shifted, tail, rotation);
        }
        System.arraycopy(copy, rotation, shifted, 0, tail);
        int afterStep = counter + 101;
        shadow = afterStep % 128;
        int afterParity = afterStep % 2;
      }
      char[] output;
      if (reverse) {
        int reverseStep = counter + 41;
        shadow = reverseStep % 128;
        int reverseParity = reverseStep % 2;
        output = new char[length];
        int index = 0;
        while ((index < length ? 60 : 47) == 60) {
          output[index] = shifted[length - index - 1];
          index++;
          int loopStep = shadow + 5;
          counter = loopStep % 128;
          if (loopStep % 2 == 0) {}
        }
      } else {
        output = shifted;
      }
      String result = new String(output);
      int endStep = counter + 41;
      shadow = endStep % 128;
      if (endStep % 2 != 0) {
        ((LocationHistoryProvider) null).getHash();
        return result;
      }
      return result;
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class CrashHandlerProvider implements Provider<CrashHandler> {
    private static int lengthBias = 90;
    private static int charBase = -1829179375;
    private static int indexBase = -433176666;
    private static int shadow;
    private static int counter = 1;
    private static byte[] table = {};
    private final CoreComponent coreComponent;

    CrashHandlerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public CrashHandler get() {
      int step = counter + 41;
      shadow = step % 128;
      int parity = step % 2;
      CrashHandler handler = createInstance();
      int endStep = shadow + 117;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return handler;
    }

    public CrashHandler createInstance() {
      int step = counter + 45;
      shadow = step % 128;
      int parity = step % 2;
      CrashHandler handler = Preconditions.checkNotNull(coreComponent.provideCrashHandler(), decodeText((short) 50, 1829179442, -91, 433176666, (byte) 0).intern());
      int endStep = shadow + 53;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 12 : 90) != 90) {
        ((CrashHandlerProvider) null).getHash();
      }
      return handler;
    }

    private static String decodeText(short delta, int charSeed, int lengthSeed, int indexSeed, byte mask) {
      StringBuilder builder = new StringBuilder();
      int count = lengthSeed + lengthBias;
      int index = 1;
      int fromTable;
      if ((count == -1 ? 71 : 37) != 71) {
        fromTable = 0;
      } else {
        fromTable = 1;
      }
      if (fromTable != 0) {
        int checkStep = counter + 87;
        shadow = checkStep % 128;
        int checkParity = checkStep % 2;
        if (table != null) {
          int tableStep = shadow + 109;
          counter = tableStep % 128;
          int tableParity = tableStep % 2;
          count = (byte) (table[indexBase + indexSeed] + lengthBias);
        } else {
          count = (short) (((short[]) null)[indexBase + indexSeed] + lengthBias);
        }
      }
      if (count > 0) {
        int startStep = counter + 91;
        shadow = startStep % 128;
        int startParity = startStep % 2;
        int start = indexSeed + count - 2 + indexBase;
        int extra;
        if ((fromTable != 0 ? 8 : 31) != 31) {
          int extraStep = counter + 73;
          shadow = extraStep % 128;
          if (extraStep % 2 != 0) {}
          extra = 1;
        } else {
          extra = 0;
        }
        int position = start + extra;
        char current = (char) (charSeed + charBase);
        builder.append(current);
        int appendStep = shadow + 39;
        counter = appendStep % 128;
        int appendParity = appendStep % 2;
        for (; (index < count ? 3 : 0) == 3; index++) {
          int loopStep = shadow + 89;
          counter = loopStep % 128;
          int loopParity = loopStep % 2;
          if ((table != null ? 29 : 71) != 29) {
            current += (short) (((short[]) null)[position] + delta) ^ mask;
            position--;
          } else {
            int byteStep = counter + 27;
            shadow = byteStep % 128;
            int byteParity = byteStep % 2;
            current += (byte) (table[position] + delta) ^ mask;
            position--;
          }
          builder.append(current);
        }
      }
      return builder.toString();
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class SchedulerProvider implements Provider<Scheduler> {
    private static int counter = 1;
    private static char firstKey = '\u9fed';
    private static char fourthKey = '\u4364';
    private static char thirdKey = '\ud31f';
    private static char secondKey = '\u6488';
    private static int shadow;
    private final CoreComponent coreComponent;

    SchedulerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public Scheduler get() {
      int step = counter + 89;
      shadow = step % 128;
      Scheduler scheduler;
      if ((step % 2 != 0 ? 1 : 0) != 1) {
        scheduler = createInstance();
      } else {
        scheduler = createInstance();
        ((SchedulerProvider) null).getHash();
      }
      int endStep = shadow + 103;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return scheduler;
    }

    public Scheduler createInstance() {
      int step = counter + 101;
      shadow = step % 128;
      Scheduler scheduler;
      if ((step % 2 != 0 ? 1 : 0) != 1) {
        scheduler = Preconditions.checkNotNull(coreComponent.provideScheduler(), decodeText("").intern());
      } else {
        scheduler = Preconditions.checkNotNull(coreComponent.provideScheduler(), decodeText("").intern());
        ((SchedulerProvider) null).getHash();
      }
      int endStep = counter + 113;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return scheduler;
    }

    private static String decodeText(String encoded) {
      Object source = encoded;
      int step = shadow + 53;
      counter = step % 128;
      if (step % 2 == 0) {
        int crash = 94 / 0;
        if ((encoded != null ? 58 : 32) == 58) {
          source = encoded.toCharArray();
        }
      } else if (encoded != null) {
        source = encoded.toCharArray();
      }
      char[] input = (char[]) source;
      char[] output = new char[input.length];
      char[] pair = new char[2];
      int index = 0;
      while (index < input.length) {
        int loopStep = shadow + 23;
        counter = loopStep % 128;
        if ((loopStep % 2 == 0 ? 0 : 1) != 1) {
          pair[1] = input[index];
          pair[0] = input[index % 0];
          CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
          output[index] = pair[0];
          output[index >> 1] = pair[0];
          index += 47;
          continue;
        }
        pair[0] = input[index];
        int next = index + 1;
        pair[1] = input[next];
        CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
        output[index] = pair[0];
        output[next] = pair[1];
        index += 2;
      }
      char length = output[0];
      return new String(output, 1, length);
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class SystemTimeProvider implements Provider<SystemTime> {
    private static char secondKey = '\u8169';
    private static int shadow;
    private static char thirdKey = '\ueb6b';
    private static char fourthKey = '\u7a6f';
    private static char firstKey = '\u030a';
    private static int counter = 1;
    private final CoreComponent coreComponent;

    SystemTimeProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public SystemTime get() {
      int step = counter + 49;
      shadow = step % 128;
      int parity = step % 2;
      SystemTime time = createInstance();
      int endStep = shadow + 13;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return time;
    }

    public SystemTime createInstance() {
      int step = counter + 79;
      shadow = step % 128;
      int parity = step % 2;
      SystemTime time = Preconditions.checkNotNull(coreComponent.provideSystemTime(), decodeText("").intern());
      int endStep = counter + 73;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 1 : 0) != 0) {
        int crash = 12 / 0;
      }
      return time;
    }

    private static String decodeText(String encoded) {
      Object source = encoded;
      if ((encoded != null ? 1 : 0) == 1) {
        int convertStep = shadow + 71;
        counter = convertStep % 128;
        int convertParity = convertStep % 2;
        source = encoded.toCharArray();
      }
      char[] input = (char[]) source;
      char[] output = new char[input.length];
      char[] pair = new char[2];
      int step = counter + 3;
      shadow = step % 128;
      int parity = step % 2;
      int index = 0;
      while (index < input.length) {
        int loopStep = counter + 95;
        shadow = loopStep % 128;
        if ((loopStep % 2 != 0 ? 76 : 69) != 69) {
          pair[1] = input[index];
          pair[0] = input[index + 0];
          CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
          output[index] = pair[1];
          output[index << 0] = pair[1];
          index += 111;
        } else {
          pair[0] = input[index];
          int next = index + 1;
          pair[1] = input[next];
          CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
          output[index] = pair[0];
          output[next] = pair[1];
          index += 2;
        }
        int afterStep = shadow + 27;
        counter = afterStep % 128;
        int afterParity = afterStep % 2;
      }
      char length = output[0];
      return new String(output, 1, length);
    }
  }

  static class BaseUrlProvider implements Provider<String> {
    private static int shadow;
    private static int xorKey = -579664146;
    private static int counter = 1;
    private final CoreComponent coreComponent;

    BaseUrlProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public String get() {
      int step = counter + 39;
      shadow = step % 128;
      int parity = step % 2;
      int one = 1;
      String url;
      if ((parity != 0 ? 0 : 1) != 1) {
        url = createInstance();
        int crash = 41 / 0;
      } else {
        url = createInstance();
      }
      int endStep = counter + 33;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 0 : one) != 0) {
        return url;
      }
      int crash = ((Object[]) null).length;
      return url;
    }

    public String createInstance() {
      int step = counter + 53;
      shadow = step % 128;
      int parity = step % 2;
      String url = Preconditions.checkNotNull(coreComponent.provideBaseUrl(), decodeText("", 0, "", "", '\uebf6').intern());
      int endStep = shadow + 15;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return url;
    }

    private static String decodeText(String encoded, int addend, String seedText, String keyText, char mask) {
      Object keySource = keyText;
      Object seedSource = seedText;
      Object dataSource = encoded;
      int step = counter + 85;
      shadow = step % 128;
      int parity = step % 2;
      if (keyText != null) {
        int convertStep = shadow + 11;
        counter = convertStep % 128;
        int convertParity = convertStep % 2;
        keySource = keyText.toCharArray();
      }
      char[] keyChars = (char[]) keySource;
      int index = 0;
      char[] seedChars = (char[]) ((seedText != null ? 0 : 1) == 0 ? seedText.toCharArray() : seedSource);
      char[] data = (char[]) ((encoded != null ? 0 : 1) != 1 ? encoded.toCharArray() : dataSource);
      char[] state = (char[]) keyChars.clone();
      char[] seedState = (char[]) seedChars.clone();
      state[0] = (char) (mask ^ state[0]);
      seedState[2] += (char) addend;
      int length = data.length;
      char[] output = new char[length];
      int loopStep = shadow + 25;
      counter = loopStep % 128;
      int loopParity = loopStep % 2;
      for (; index < length; index++) {
        CharPairMixer.advanceKey(state, seedState, index);
        output[index] = (char) (int) ((long) (data[index] ^ state[(index + 3) % 4]) ^ xorKey);
      }
      return new String(output);
    }
  }

  static class ReportIdCreatorProvider implements Provider<ReportIdCreator> {
    private static int shadow;
    private static int counter = 1;
    private static char[] table = {};
    private static long multiplier = 1445587373665507484L;
    private final CoreComponent coreComponent;

    ReportIdCreatorProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public ReportIdCreator get() {
      int step = counter + 115;
      shadow = step % 128;
      int parity = step % 2;
      ReportIdCreator creator = createInstance();
      int endStep = shadow + 121;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 97 : 91) != 91) {
        ((ReportIdCreatorProvider) null).getHash();
      }
      return creator;
    }

    public ReportIdCreator createInstance() {
      int step = shadow + 75;
      counter = step % 128;
      ReportIdCreator creator;
      String message;
      if ((step % 2 == 0 ? 0 : 1) != 1) {
        creator = coreComponent.provideReportIDCreator();
        message = decodeText('\u88fc', 1, 97);
      } else {
        creator = coreComponent.provideReportIDCreator();
        message = decodeText('\u88fc', 0, 56);
      }
      return Preconditions.checkNotNull(creator, message.intern());
    }

    private static String decodeText(char key, int offset, int length) {
      int step = counter + 101;
      shadow = step % 128;
      char[] chars;
      int index;
      if ((step % 2 != 0 ? 80 : 45) != 45) {
        chars = new char[length];
        index = 1;
      } else {
        chars = new char[length];
        index = 0;
      }
      for (; (index < length ? 1 : 0) != 0; index++) {
        chars[index] = (char) (int) (table[offset + index] ^ index * multiplier ^ key);
      }
      String result = new String(chars);
      int endStep = shadow + 79;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return result;
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }

  static class ReportManagerProvider implements Provider<ReportManager> {
    private static int shadow;
    private static int counter = 1;
    private static long xorKey = -720178382026725384L;
    private final CoreComponent coreComponent;

    ReportManagerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public ReportManager get() {
      int step = counter + 1;
      shadow = step % 128;
      int parity = step % 2;
      ReportManager manager = createInstance();
      int endStep = shadow + 81;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return manager;
    }

    public ReportManager createInstance() {
      int step = counter + 89;
      shadow = step % 128;
      int parity = step % 2;
      ReportManager manager = Preconditions.checkNotNull(coreComponent.provideReportManager(), decodeText(0, '\u497d', "", "", "").intern());
      int endStep = shadow + 83;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 13 : 46) != 46) {
        int crash = ((Object[]) null).length;
      }
      return manager;
    }

    private static String decodeText(int addend, char mask, String seedText, String keyText, String encoded) {
      Object dataSource = encoded;
      Object keySource = keyText;
      Object seedSource = seedText;
      int step = counter + 121;
      shadow = step % 128;
      convert: {
        if ((step % 2 != 0 ? 39 : 6) != 6) {
          int crash = ((Object[]) null).length;
          if (encoded == null) {
            break convert;
          }
        } else if ((encoded != null ? 40 : 55) == 55) {
          break convert;
        }
        int convertStep = counter + 73;
        shadow = convertStep % 128;
        int convertParity = convertStep % 2;
        dataSource = encoded.toCharArray();
      }
      char[] data = (char[]) dataSource;
      char[] keyChars = (char[]) ((keyText != null ? 16 : 12) != 12 ? keyText.toCharArray() : keySource);
      char[] seedChars = (char[]) ((seedText != null ? 60 : 48) == 60 ? seedText.toCharArray() : seedSource);
      char[] state = (char[]) keyChars.clone();
      char[] seedState = (char[]) seedChars.clone();
      state[0] = (char) (mask ^ state[0]);
      seedState[2] += (char) addend;
      int length = data.length;
      char[] output = new char[length];
      for (int index = 0; index < length; index++) {
        int loopStep = counter + 55;
        shadow = loopStep % 128;
        int loopParity = loopStep % 2;
        CharPairMixer.advanceKey(state, seedState, index);
        output[index] = (char) (int) (data[index] ^ state[(index + 3) % 4] ^ xorKey);
      }
      String result = new String(output);
      int endStep = counter + 93;
      shadow = endStep % 128;
      if (endStep % 2 != 0) {
        int crash = 64 / 0;
      }
      return result;
    }
  }

  static class GlobalSettingsProvider implements Provider<GlobalSettings> {
    private static int counter = 1;
    private static int shadow;
    private static char[] table = {};
    private final CoreComponent coreComponent;

    GlobalSettingsProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public GlobalSettings get() {
      int step = shadow + 67;
      counter = step % 128;
      int parity = step % 2;
      GlobalSettings settings = createInstance();
      int endStep = shadow + 29;
      counter = endStep % 128;
      int endParity = endStep % 2;
      return settings;
    }

    public GlobalSettings createInstance() {
      int step = shadow + 61;
      counter = step % 128;
      GlobalSettings settings;
      String message;
      if ((step % 2 == 0 ? 0 : 1) != 0) {
        settings = coreComponent.provideGlobalSettings();
        message = decodeText(new int[]{}, "", false);
      } else {
        settings = coreComponent.provideGlobalSettings();
        message = decodeText(new int[]{}, "", true);
      }
      return Preconditions.checkNotNull(settings, message.intern());
    }

    private static String decodeText(int[] params, String encoded, boolean reverse) {
      try {
        byte[] bits = (byte[]) (encoded != null ? encoded.getBytes("") : encoded);
        int index = 0;
        int offset = params[0];
        int length = params[1];
        int subtrahend = params[2];
        int rotation = params[3];
        char[] chars = table;
        char[] slice = new char[length];
        System.arraycopy(chars, offset, slice, 0, length);
        char[] decoded;
        if (bits != null) {
          int bitsStep = counter + 97;
          shadow = bitsStep % 128;
          int position;
          if (bitsStep % 2 != 0) {
            decoded = new char[length];
            position = 1;
          } else {
            decoded = new char[length];
            position = 0;
          }
          char previous = '\0';
          for (; (position < length ? 1 : 0) != 0; position++) {
            if ((bits[position] == 1 ? 1 : 0) != 0) {
              int bitStep = counter + 51;
              shadow = bitStep % 128;
              int bitParity = bitStep % 2;
              decoded[position] = (char) ((slice[position] << 1) + 1 - previous);
            } else {
              decoded[position] = (char) ((slice[position] << 1) - previous);
            }
            previous = decoded[position];
          }
        } else {
          decoded = slice;
        }
        if (rotation > 0) {
          int rotateStep = counter + 19;
          shadow = rotateStep % 128;
          char[] copy;
          int tail;
          if (rotateStep % 2 != 0) {
            copy = new char[length];
            System.arraycopy(decoded, 1, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length >>> rotation, rotation);
            tail = length + rotation;
          } else {
            copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            tail = length - rotation;
            System.arraycopy(copy, 0, decoded, tail, rotation);
          }
          System.arraycopy(copy, rotation, decoded, 0, tail);
        }
        char[] output;
        if (reverse) {
          output = new char[length];
          int reverseStep = counter + 107;
          shadow = reverseStep % 128;
          int reverseParity = reverseStep % 2;
          for (int position = 0; position < length; position++) {
            output[position] = decoded[length - position - 1];
          }
        } else {
          output = decoded;
        }
        if (subtrahend > 0) {
          for (; index < length; index++) {
            int loopStep = counter + 85;
            shadow = loopStep % 128;
            int loopParity = loopStep % 2;
            output[index] -= params[2];
          }
        }
        return new String(output);
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  static class AnalyticsStorageProvider implements Provider<AnalyticsStorage> {
    private static int charShift = 139;
    private static int shadow;
    private static int counter = 1;
    private final CoreComponent coreComponent;

    AnalyticsStorageProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public AnalyticsStorage get() {
      int step = shadow + 55;
      counter = step % 128;
      int parity = step % 2;
      AnalyticsStorage storage = createInstance();
      int endStep = counter + 53;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 1 : 0) != 0) {
        int crash = ((Object[]) null).length;
      }
      return storage;
    }

    public AnalyticsStorage createInstance() {
      int step = counter + 111;
      shadow = step % 128;
      int parity = step % 2;
      AnalyticsStorage storage = Preconditions.checkNotNull(coreComponent.provideAnalyticsStorage(), decodeText(234, "", 1, 56, false).intern());
      int endStep = counter + 89;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 32 : 3) != 32) {
        return storage;
      }
      int crash = ((Object[]) null).length;
      return storage;
    }

    private static String decodeText(int offset, String encoded, int rotation, int length, boolean reverse) {
      Object source = encoded;
      if (encoded != null) {
        int convertStep = shadow + 35;
        counter = convertStep % 128;
        if ((convertStep % 2 == 0 ? 21 : 34) != 34) {
          source = encoded.toCharArray();
          int crash = 3 / 0;
        } else {
          source = encoded.toCharArray();
        }
      }
      char[] input = (char[]) source;
      char[] shifted = new char[length];
      int step = counter + 5;
      shadow = step % 128;
      int parity = step % 2;
      for (int index = 0; (index < length ? 14 : 50) != 50; index++) {
        shifted[index] = (char) (input[index] + offset);
        shifted[index] -= charShift;
      }
      if ((rotation > 0 ? 12 : 75) != 75) {
        int rotateStep = counter + 61;
        shadow = rotateStep % 128;
        if ((rotateStep % 2 != 0 ? 1 : 0) != 1) {
          char[] copy = new char[length];
          System.arraycopy(shifted, 0, copy, 0, length);
          int tail = length - rotation;
          System.arraycopy(copy, 0, shifted, tail, rotation);
          System.arraycopy(copy, rotation, shifted, 0, tail);
        } else {
          char[] copy = new char[length];
          System.arraycopy(shifted, 1, copy, 0, length);
          System.arraycopy(copy, 1, shifted, length >>> rotation, rotation);
          System.arraycopy(copy, rotation, shifted, 1, length << rotation);
        }
      }
      char[] output;
      if (reverse) {
        output = new char[length];
        for (int index = 0; (index < length ? 75 : 0) == 75; index++) {
          int loopStep = shadow + 49;
          counter = loopStep % 128;
          int loopParity = loopStep % 2;
          output[index] = shifted[length - index - 1];
        }
      } else {
        output = shifted;
      }
      return new String(output);
    }
  }

  static class JedaiTimerProvider implements Provider<JedAITimer> {
    private static int counter = 1;
    private static int shadow;
    private static int xorKey = -656856084;
    private final CoreComponent coreComponent;

    JedaiTimerProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public JedAITimer get() {
      int step = shadow + 31;
      counter = step % 128;
      JedAITimer timer;
      if ((step % 2 == 0 ? 49 : 95) != 95) {
        timer = createInstance();
        int crash = 24 / 0;
      } else {
        timer = createInstance();
      }
      return timer;
    }

    public JedAITimer createInstance() {
      int step = shadow + 23;
      counter = step % 128;
      int parity = step % 2;
      JedAITimer timer = Preconditions.checkNotNull(coreComponent.provideJedaiTimer(), decodeText(0, '\u7248', "", "", "").intern());
      int endStep = counter + 117;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 47 : 74) != 74) {
        int crash = 89 / 0;
      }
      return timer;
    }

    private static String decodeText(int addend, char mask, String seedText, String keyText, String encoded) {
      Object seedSource = seedText;
      char[] data = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
      char[] keyChars = (char[]) (keyText != null ? keyText.toCharArray() : keyText);
      int index = 0;
      if ((seedText != null ? 1 : 84) != 84) {
        int convertStep = shadow + 99;
        counter = convertStep % 128;
        int convertParity = convertStep % 2;
        seedSource = seedText.toCharArray();
        int afterStep = shadow + 27;
        counter = afterStep % 128;
        if (afterStep % 2 == 0) {}
      }
      char[] seedChars = (char[]) seedSource;
      char[] state = (char[]) keyChars.clone();
      char[] seedState = (char[]) seedChars.clone();
      state[0] = (char) (mask ^ state[0]);
      seedState[2] += (char) addend;
      int length = data.length;
      char[] output = new char[length];
      int loopStep = counter + 83;
      shadow = loopStep % 128;
      int loopParity = loopStep % 2;
      for (; (index < length ? 72 : 71) == 72; index++) {
        CharPairMixer.advanceKey(state, seedState, index);
        output[index] = (char) (int) ((long) (data[index] ^ state[(index + 3) % 4]) ^ xorKey);
      }
      String result = new String(output);
      int endStep = counter + 23;
      shadow = endStep % 128;
      int endParity = endStep % 2;
      return result;
    }
  }

  static class DevicePropertiesProvider implements Provider<DeviceProperties> {
    private static char firstKey = '\u18d8';
    private static int shadow;
    private static char thirdKey = '\u7aaa';
    private static char secondKey = '\u782d';
    private static char fourthKey = '\u955a';
    private static int counter = 1;
    private final CoreComponent coreComponent;

    DevicePropertiesProvider(CoreComponent coreComponent) {
      this.coreComponent = coreComponent;
    }

    @Override
    public DeviceProperties get() {
      int step = counter + 59;
      shadow = step % 128;
      int parity = step % 2;
      DeviceProperties properties = createInstance();
      int endStep = shadow + 41;
      counter = endStep % 128;
      if ((endStep % 2 == 0 ? 52 : 88) != 88) {
        int crash = ((Object[]) null).length;
      }
      return properties;
    }

    public DeviceProperties createInstance() {
      int step = counter + 83;
      shadow = step % 128;
      DeviceProperties properties;
      if ((step % 2 != 0 ? 74 : 89) != 89) {
        properties = Preconditions.checkNotNull(coreComponent.provideDeviceProperties(), decodeText("").intern());
        ((DevicePropertiesProvider) null).getHash();
      } else {
        properties = Preconditions.checkNotNull(coreComponent.provideDeviceProperties(), decodeText("").intern());
      }
      int endStep = counter + 47;
      shadow = endStep % 128;
      if ((endStep % 2 != 0 ? 1 : 0) != 0) {
        int crash = ((Object[]) null).length;
      }
      return properties;
    }

    private static String decodeText(String encoded) {
      Object source = encoded;
      int step = shadow + 25;
      counter = step % 128;
      if (step % 2 == 0) {
        int crash = ((Object[]) null).length;
        if ((encoded != null ? 0 : 1) == 0) {
          source = encoded.toCharArray();
        }
      } else if ((encoded != null ? 0 : 1) == 0) {
        source = encoded.toCharArray();
      }
      char[] input = (char[]) source;
      char[] output = new char[input.length];
      char[] pair = new char[2];
      for (int index = 0; index < input.length; index += 2) {
        int loopStep = counter + 99;
        shadow = loopStep % 128;
        int loopParity = loopStep % 2;
        pair[0] = input[index];
        int next = index + 1;
        pair[1] = input[next];
        CharPairScrambler.decryptPair(pair, firstKey, secondKey, thirdKey, fourthKey);
        output[index] = pair[0];
        output[next] = pair[1];
      }
      char length = output[0];
      return new String(output, 1, length);
    }

    // Invoked on a null reference to raise a NullPointerException.
    private int getHash() {
      return super.hashCode();
    }
  }
}
