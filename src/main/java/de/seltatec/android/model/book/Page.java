/*
 * Page model that declares only a no-argument constructor.
 */
package de.seltatec.android.model.book;

public class Page
{
    public Page() {
    }
}
