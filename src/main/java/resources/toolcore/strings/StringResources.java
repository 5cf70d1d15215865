package resources.toolcore.strings;

import com.valnozo.core.R;

/**
 * String resource ids used by toolcore. Each name points at the generated R.
 */
public final class StringResources {
    public static final int file_nonwritable_storage = R.string.file_nonwritable_storage;
    public static final int file_storage_not_avail = R.string.file_storage_not_avail;
}
