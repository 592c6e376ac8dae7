package com.demo.sdksoha;

/**
 * MainActivity keeps a field of this type but never creates one; servers are picked in
 * ServerPickerFragment.
 */
public class DialogSelectServer {
}
