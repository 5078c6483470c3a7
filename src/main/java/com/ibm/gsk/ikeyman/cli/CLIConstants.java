package com.ibm.gsk.ikeyman.cli;

/**
 * Constants shared by the command line classes.
 */
public interface CLIConstants {
}
