final class Confirm {
    /** True when a confirm key (left soft, FIRE or 5) was pressed. */
    public static boolean isConfirmed() {
        return InputState.isPressed(2113);
    }
}
