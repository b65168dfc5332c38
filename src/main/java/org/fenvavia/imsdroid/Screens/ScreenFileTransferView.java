package org.fenvavia.imsdroid.Screens;

/**
 * A file sent to the remote party of the call (ScreenAV's share content): ScreenFilePost, which
 * shows this screen's layout (screen_filetrans_view), does the sending, through sendFile.
 */
public class ScreenFileTransferView extends ScreenFilePost {
}
