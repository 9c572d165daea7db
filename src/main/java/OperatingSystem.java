/**
 * Schedules and interrupt handler mechanisms.
 */
interface OperatingSystem {

    /**
     * Interrupt handling.
     */
    void interrupt(Hardware.Interrupt interrupt);

    /**
     * System calls for the operating system.
     */
    final class SystemCall {
         /**
          * System call numbers, 1 through 5; 0 is not used.
          */
         static final int exec = 0x1;
         static final int exit = 0x2;
         static final int getSlot = 0x3;
         static final int putSlot = 0x4;
         static final int yield = 0x5;

        /**
         * Unknown numbers return a bracketed description rather than throwing. Example: 9 gives
         * "[SystemCall.toString(9) unknown]".
         */
        static String toString(int n) {
            switch (n) {
                case exec:
                    return "exec";
                case exit:
                    return "exit";
                case getSlot:
                    return "getSlot";
                case putSlot:
                    return "putSlot";
                case yield:
                    return "yield";
            }
            return "[SystemCall.toString(" + n + ") unknown]";
        }
    }
}
