package de.rendavia.mticket.options;

import java.util.ArrayList;
import java.util.List;

/**
 * The option screen's groups, as an option file holds them (with the transport company, shop
 * instance and language it was written for).
 */
public class OptionStructure {

    private String vu;
    private String instance;
    private String language;
    private List<OptionGroup> groups = new ArrayList<>();

    public String getVU() {
        return vu;
    }

    public String getInstance() {
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public List<OptionGroup> getOptionGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public void addOptionGroup(OptionGroup group) {
        getOptionGroups().add(group);
    }
}
