/*
 * Book record holding an id, a title, a publication date, an active flag and two state enums. One
 * enum tracks the book's lifecycle and the other its installation progress on the device. The
 * constructor runs resetDefaults, so a new instance starts as new, pending installation and
 * inactive.
 */
package de.seltatec.android.model.book;

import de.seltatec.android.login.LoginProtectedResource;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Seltatec implements Cloneable, LoginProtectedResource
{

    static {
        // Runs once, when the class is first initialised.
        NumberFormat.getCurrencyInstance();
    }

    /**
     * Lifecycle state of the book as a whole, held in generalState.
     */
    public static enum StateGeneral
    {
        StateGeneralDefault,
        StateGeneralNew,
        StateGeneralExpired,
        StateGeneralDeleted,
        StateGeneralUpdateAvailable,
        StateGeneralPending
    };

    /**
     * Installation steps on the device, from pending through downloading and downloaded to
     * unzipped, held in installationState.
     */
    public static enum StateInstallation
    {
        StateInstallationPending,
        StateInstallationDownloading,
        StateInstallationDownloaded,
        StateInstallationUnzipped,
    };

    private String bookId;          // Anwendungsinterner eindeutiger Buchbezeichner
    private StateGeneral generalState;          // Status des Buches
    private StateInstallation installationState;    // Installationsstatus auf dem Gerät

    private String title;
    private Date publicationDate;
    private boolean active;

    public Seltatec()
    {
        this.resetDefaults();
    }

    /**
     * Applies the constructor's defaults and can be called again to reset an instance: state new,
     * installation pending, inactive, with fresh empty sets for authors, tags and categories.
     * bookId, title and publicationDate keep their values.
     */
    public void resetDefaults()
    {
        this.setVersion("1.0");
        this.setDescription("");
        this.setGeneralState(Seltatec.StateGeneral.StateGeneralNew);
        this.setInstallationState(Seltatec.StateInstallation.StateInstallationPending);
        this.setPrice(0.0);
        this.setActive(false);
        this.setPaid(true);
        this.setAuthors(new HashSet<String>());
        this.setTags(new HashSet<String>());
        this.setCategories(new HashSet<String>());
    }

    public String getBookId()
    {
        return bookId;
    }

    public StateGeneral getGeneralState() {
        return generalState;
    }

    public StateInstallation getInstallationState() {
        return installationState;
    }

    public String getTitle() { return title; }

    public Date getPublicationDate() { return publicationDate; }

    public boolean isActive() { return active; }

    public void setDescription(String description) {}

    public void setBookId(String bookId)
    {
        this.bookId = bookId;
    }

    public void setVersion(String version) {}

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAuthors(Set<String> authors) {}

    public void setCategories(Set<String> categories) {}

    public void setPrice(double price) {}

    public void setPaid(boolean paid) {}

    public void setGeneralState(StateGeneral generalState)
    {
        this.generalState = generalState;
    }

    public void setInstallationState(StateInstallation installationState)
    {
        this.installationState = installationState;
    }

    public void setTags(Set<String> tags) {}

    public void setTitle(String title)
    {
        this.title = title;
    }
}
