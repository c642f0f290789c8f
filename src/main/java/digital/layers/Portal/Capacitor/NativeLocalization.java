/*
 * Capacitor plugin that switches the app's locale at run time from a language tag sent by the web
 * side. It updates both the JVM default locale and the configuration of the app's resources.
 */
package digital.layers.Portal.Capacitor;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Locale;

@NativePlugin()
public class NativeLocalization extends Plugin {

    @PluginMethod
    public void setLanguage(PluginCall call) {

        String lang = call.getString("languageCode", "pt-BR");

        // Splits on hyphen or underscore: "pt-BR" and "pt_BR" both give language "pt" and country
        // "BR", while "en" gives only a language. Any parts after the second are ignored.
        String[] langParts = lang.split("[-_]");

        String language = langParts[0];
        String country = langParts.length > 1 ? langParts[1] : "";
        Locale locale = country.isEmpty() ? new Locale(language) : new Locale(language, country);

        Locale.setDefault(locale);
        Configuration config = getContext().getResources().getConfiguration();
        // Android 7 (API 24) added locale lists, so newer versions set both the single locale and
        // the list. Older ones assign the locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
        } else {
            config.locale = locale;
        }
        getContext().createConfigurationContext(config);

        getContext().getResources().updateConfiguration(config,
                getContext().getResources().getDisplayMetrics());


        call.resolve();
    }


}
