package com.sysavel.doubleubingo;

/**
 * 상수 관리용 인터페이스.
 */
public interface Constants {
    /**
     * Fixed at false as a compile-time constant shared by every implementing class.
     */
    boolean IS_DEBUG = false;
}
