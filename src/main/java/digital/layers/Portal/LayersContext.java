/*
 * Holds the user, community, modules, preferred timezone and preferred languages given to its
 * constructor, exposing each through a getter. There are no setters, but the language list is the
 * caller's ArrayList instance. Changes made to it through either reference show up in both.
 */
package digital.layers.Portal;

import digital.layers.Portal.Generated.Community;
import digital.layers.Portal.Generated.Modules;
import digital.layers.Portal.Generated.User;

import java.util.ArrayList;

public class LayersContext {
    private User user;
	private Community community;
	private Modules modules;
    private String preferredTimezone;
    private ArrayList<String> preferredLanguages;

    public LayersContext(User user, Community community, Modules modules, String preferredTimezone, ArrayList<String> preferredLanguages) {
        this.user = user;
        this.community = community;
        this.modules = modules;
        this.preferredTimezone = preferredTimezone;
        this.preferredLanguages = preferredLanguages;
    }

	public User getUser() {
		return user;
	}

	public Community getCommunity() {
		return community;
	}

    public Modules getModules() { return modules; }

    public String getPreferredTimezone() {
        return preferredTimezone;
    }

    public ArrayList<String> getPreferredLanguages() {
        return preferredLanguages;
    }
}
