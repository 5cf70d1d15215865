package com.valnozo.core.tracks.track2.cleaner;

/**
 * Bundle of cleaning limits sent to Track2CleanerService as JSON. Gson uses the field names as the
 * JSON keys, so renaming a field changes the serialized form.
 */
public class CleanerParameters {
    // Боль удаления по возрасту в днях
    public int daysLong;
    // Боль удаления по максимальной продолжительности трека в милисекундах
    public long maxDuration;
    // Боль удаления по максимлальной длине трека в метрах
    public double maxDistance;
    // Если трек не переименован (все еще YYYY см) - удалить
    public boolean deleteIfNameNotChanged;
    // Время в днях, через которое треки удаленные в корзину с возможностью восстановления удалятся сами
    public int trashDays;

    public CleanerParameters( int daysLong, long maxDuration, double maxDistance, boolean deleteIfNameNotChanged, int trashDays ) {
        this.daysLong = daysLong;
        this.maxDuration = maxDuration;
        this.maxDistance = maxDistance;
        this.deleteIfNameNotChanged = deleteIfNameNotChanged;
        this.trashDays = trashDays;
    }
}
