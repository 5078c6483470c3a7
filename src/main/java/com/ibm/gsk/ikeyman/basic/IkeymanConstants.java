package com.ibm.gsk.ikeyman.basic;

/**
 * Constants shared by the key manager's dialogs.
 */
public interface IkeymanConstants {
}
