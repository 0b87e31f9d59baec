package com.fh.crococryptmirror.utils;

/**
 * Keys of the Ini files: a container's ".container" (s, src, keyid, autosync), the settings
 * (disable_*) and the key file (keyid, salt, iv, mk).
 */
public enum P {
	s, src, keyid, autosync, disable_decryptwarning, disable_explorerwarning, salt, iv, mk
}
