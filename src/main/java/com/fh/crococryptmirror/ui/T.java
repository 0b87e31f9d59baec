/*
 * Names every UI text and supplies its localized content. Plain constants are looked up by name in
 * the "text" resource bundle for the locale chosen by Resource. MENU_ constants instead load an
 * HTML file, preferring a locale-specific variant. The raw HTML is cached once per constant, and
 * on each call the ###key### placeholders are filled from UIMaker.params and the base and UI path
 * URLs.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.utils.StringFileUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

public enum T {
	General_cancel, 
	General_open, 
	General_quit, 
	General_none, 
	General_empty, 
	General_synchronize, 
	Load_nocontainer, 
	Load_nosource, 
	PWTrigger_pw,
	PWTriggerCreate_pw, 
	PWTriggerCreate_len, 
	PWTriggerCreate_nomatch, 
	PWTriggerCreate_retype, 
	PWTriggerCreate_caps, 
	PWTriggerChange_title,
	PWTriggerChange_oldpw, 
	PWTriggerChange_newpw, 
	PWTriggerChange_success, 
	PWTriggerChange_error, 
	CreateContainer_dest, 
	CreateContainer_destname, 
	CreateContainer_src, 
	CreateContainer_identical, 
	CreateContainer_contains, 
	CreateContainer_notwritable, 
	CreateContainer_success, 
	CreateContainer_initenc, 
	CreateContainer_notexisting, 
	CreateContainer_autosync, 
	CreateContainer_already, 
	CreateContainer_conflict, 
	CryptoCentral_wrongpw, 
	CryptoCentral_createok,
	CryptoCentral_createfailed, 
	Container_switchon, 
	Container_switchoff, 
	DecryptContainer_choose, 
	DecryptContainer_finished, 
	DeleteContainer_really, 
	ImportContainer_choose,
	ImportContainer_notexisting,
	ImportContainer_notexistingornosrc,
	ImportContainer_already,
	ImportContainer_unknown,
	ImportContainer_success,
	ImportContainer_keyidwrong,
	ImportContainer_appversionwrong,
	ManualSync_finish,
	ManualSync_running,
	ManualSync_start,
	BatchSync_started,
	BatchSync_running,
	BatchSync_progress,
	BatchSync_finish,
	Explorer_warning,
	Explorer_warning_ok,
	Explorer_warning_disable,
	Decrypt_warning,
	Decrypt_warning_ok,
	Decrypt_warning_disable,
	Decrypt_running, 
	Decrypt_start,
	Launcher_reallyquit,
	SingleInstance_lockdelerr,
	SingleInstance_locked,
	Trial_ContainerCreate,
	// HTML resources, loaded from files instead of the resource bundle
	MENU_start,MENU_intro,MENU_container,MENU_containerempty,MENU_about,MENU_intro_text,MENU_container_list,MENU_container_errorlist,MENU_about_portable
	
	;
	/**
	 * True only for MENU_ constants, derived from the name in the constructor.
	 */
	private boolean ref = false;

	private T() {
		ref = name().startsWith("MENU_");
	}

	public String file() {
		if (!ref)
			return null;
		
		
		// Dropping the five-character "MENU_" prefix maps, for example, MENU_about with locale
		// code "en" to "com/fh/crococryptmirror/ui/about_en.html". The plain "about.html" is used
		// if that resource is missing.
		String name = name().substring(5, name().length());
		String locale_file = Resource.getUIRelative() + name + "_"
				+ Resource.getLocaleCode() + ".html";
		
		// Fall back to the default language file
		if (Resource.getAbsoluteRes(locale_file) == null)
			locale_file = Resource.getUIRelative() + name + ".html";

		return locale_file;
	}

	public String val() {
		return toString();
	}

	/**
	 * Fills {0}-style placeholders in the bundle text with the given arguments.
	 */
	public String msg(Object... obj) {
		return MessageFormat.format(this.toString(), obj);
	}
	
	public String parameterize(HashMap<String,String> params) {
		return parameterize(this.toString(),params);
	}

	/**
	 * Caches raw HTML before substitution, so parameters from UIMaker.params are applied again on
	 * every call.
	 */
	private final static HashMap<T, String> hm = new HashMap<T, String>();

	private static ResourceBundle rb;

	static {
		try {
		rb = ResourceBundle.getBundle(Resource.getUIRelative() + "text",
				Resource.getLocale());
		} catch (Exception e) {
			// getBundle throws when no bundle matches, so the English bundle is tried instead.
			rb = ResourceBundle.getBundle(Resource.getUIRelative() + "text",
					Locale.ENGLISH);
		}
	}

	public String toString() {
		try {

			if (!ref) {
				// Resources whose parameters are known at compile time
				return rb.getString(this.name());

				
			}

			String tmp = null;
			
			// Resources whose parameters depend on the runtime situation (=> UIMaker.params())

			if (hm.containsKey(this)) {
				tmp = hm.get(this);
			} else {
				tmp = StringFileUtils.read(Resource.getAbsoluteStreamRes(file()));

				// A missing file returns an error text and is not cached, so the read is retried
				// on the next call.
				if (tmp == null)
					return "Language resource for "+name()+" not found!";					

				hm.put(this, tmp);
			}

			return parameterize(tmp,UIMaker.params(this));
			

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields the constant's own name as the displayed text.
			return this.name();
		}
	}

	
	/**
	 * Each key k replaces "###k###" with its value, and ###base### and ###path### are replaced
	 * last. A parameter value that contains those two markers is therefore expanded as well.
	 */
	private static String parameterize(String raw, HashMap<String,String> params) {
		if (params != null && params.size() > 0) {
			Iterator<String> it = params.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();
				raw = raw.replace("###" + key + "###", params.get(key));
			}
		}

		return raw
				.replace("###base###", Resource.getBase())
				.replace("###path###", Resource.getUIAbsolute());
	}
}
