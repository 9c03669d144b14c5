/*
 * Holds the descriptive data of one app component: title, controller and icon class names, enabled
 * flag, settings JSON and position. It is a plain Observable bean whose setters store values
 * without calling setChanged or notifyObservers. The visible, selected, summary, caption and note
 * setters keep nothing, so those values cannot be read back.
 */
package de.seltatec.android.core;

import de.seltatec.android.SeltatecAndroidApplication;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Base class for app components.
 */
public class AppComponent extends Observable {

    /**
     * Public and never assigned within this class.
     */
    public SeltatecAndroidApplication application;

    protected String title;
    protected String controllerClass;
    protected boolean enabled;
    protected String iconClass;
    /**
     * Stored by reference as passed in, and null until setSettings is called.
     */
    protected JSONObject settings;
    protected int position;

    public int getPosition() {
        return position;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public String getControllerClass() {
        return controllerClass;
    }

    public String getIconClass() {
        return iconClass;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setControllerClass(String controllerClass) {
        this.controllerClass = controllerClass;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        // currently ignored
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public void setSelected(boolean selected) {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSummary(String summary) {

    }

    public void setCaption(String caption) {

    }

    public void setNote(String note) {

    }
}
