/*
 * Message codes for a Handler's what field; UI_CHANGE_SYNTHES_TEXT_SELECTION and INIT_SUCCESS both
 * hold 2.
 */
package com.garbevex.ibsclient;

public interface MainHandlerConstant {
    public static final int PRINT = 0;
    public static final int UI_CHANGE_INPUT_TEXT_SELECTION = 1;
    public static final int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;
    public static final int INIT_SUCCESS = 2;
}
