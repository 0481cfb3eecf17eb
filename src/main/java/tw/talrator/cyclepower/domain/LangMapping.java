/*
 * Ties each message key to a fixed numeric position, kept as a double and read back through
 * getPosition; the numbers are not contiguous.
 */
package tw.talrator.cyclepower.domain;

public enum LangMapping {
    TITLE_MESSAGE(9),
    DFU_STARTING(12),
    DFU_ERROR(13),
    DFU_COMPLETE(14),
    DFU_NOT_SUPPORT(15),
    DFU_FILE_NOT_FOUND(16),
    ASK_START_DFU(17),
    UNKNOWN(18),
    DEVICE_NOT_FOUND(20),
    PAIR_NOT_FOUND(22),
    TRAIN_DFU_SUCCESS(23),
    DFU_NOTIFY(24);

    private double position;

    LangMapping(double position) {
        this.position = position;
    }

    public double getPosition() {
        return position;
    }
}
