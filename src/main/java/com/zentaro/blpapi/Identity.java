/*
 * Answers authorization questions for a user or application: whether it is authorized, overall or
 * for one service, whether it holds given entitlements, with an optional list that gets the failed
 * ones, and what seat type it has.
 */
package com.zentaro.blpapi;

import java.util.List;

/**
 * Authorization identity of a user or application.
 */
public interface Identity {
    public enum SeatType {
        INVALID_SEAT(-1),
        BPS(0),
        NONBPS(1);

        private final int value;

        SeatType(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * Any value other than 0 or 1, such as 7, maps to INVALID_SEAT. The stored -1 maps back to
         * INVALID_SEAT too, so fromInt(toInt()) returns the same constant for each seat type.
         */
        public static SeatType fromInt(int value) {
            switch(value) {
                case 0:
                    return BPS;
                case 1:
                    return NONBPS;
                default:
                    return INVALID_SEAT;
            }
        }
    }

    boolean hasEntitlements(int[] entitlements, Service service);
    boolean hasEntitlements(int[] entitlements, Service service, List<Integer> failedEntitlements);
    boolean hasEntitlements(Element entitlements, Service service);
    boolean hasEntitlements(Element entitlements, Service service, List<Integer> failedEntitlements);
    boolean isAuthorized();
    boolean isAuthorized(Service service);
    SeatType seatType();
}
