/*
 * Adds a submenu to the reader's menu with one entry that recommends the current book by e-mail.
 * Each time the submenu opens, onPrepareSubMenu rebuilds that entry and registers this object as
 * its listener, and a click on it calls sendMail. sendMail fills subject and body templates from
 * the app's share-menu settings with the book's id, title and a sharing link, then opens a chooser
 * of mail apps.
 */
package de.seltatec.android.view.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import androidx.core.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.model.book.Seltatec;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

  private Seltatec book;
  private Context context;

  private MenuItem shareMenuItem;

  /**
   * The context must be an Activity whose application is a SeltatecAndroidApplication, since
   * sendMail casts to both.
   */
  public ReaderShareActionProvider(Context context, Seltatec book) {
    super(context);
    this.context = context;
    this.book = book;
  }

  @Override
  public boolean hasSubMenu() {
    return true;
  }

  @Override
  public View onCreateActionView() {
    return null;
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    if (menuItem == shareMenuItem) {
      sendMail();
    }

    return true;
  }

  @Override
  public void onPrepareSubMenu(SubMenu subMenu) {
    // Cleared first because this runs on every opening, and without it the entry would be added
    // again each time.
    subMenu.clear();

    // When header icons are white the icon is tinted black; any other header color keeps the
    // icon's own colors.
    if (context.getResources().getColor(R.color.LVBColorHeaderIcons) == Color.WHITE) {
      shareMenuItem = ImageUtils.addTintedMenuItem(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", Color.BLACK, context);
    } else {
      shareMenuItem = ImageUtils.addMenuItem(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", context);
    }
    shareMenuItem.setOnMenuItemClickListener(this);
  }

  private void sendMail() {
    String subject = "";
    String body = "";

    String customerId = "";
    String sourceId = "";
    JSONObject settings = ((SeltatecAndroidApplication) ((Activity) context).getApplication()).configuration.getShareMenuSettings();
    // The first missing key throws and leaves it and every later value empty; for example, a
    // missing SourceId keeps the customer id but leaves subject and body as empty strings.
    try {
      customerId = settings.getString("CustomerId");
      sourceId = settings.getString("SourceId");
      subject = settings.getString("MailPublicationSubject");
      body = settings.getString("MailPublicationBody");
    } catch (JSONException e) {
      Log.e("READER", "could not get share menu settings: "+Log.getStackTraceString(e));
    }

    String socialUrl = "https://apps.vendor.example/sharing/?customerId=[CUSTOMER_ID]&sourceType=APP&sourceId=[SOURCE_ID]&publicationId=[BOOK_ID]&publicationPage=[BOOK_PAGE]&targetService=MAIL";
    socialUrl = socialUrl.replaceAll("\\[BOOK_ID\\]", book.getBookId());
    socialUrl = socialUrl.replaceAll("\\[BOOK_PAGE\\]", "1");

    subject = subject.replaceAll("\\[BOOK_ID\\]", book.getBookId());
    subject = subject.replace("[BOOK_TITLE]", book.getTitle());

    body = body.replaceAll("\\[BOOK_ID\\]", book.getBookId());
    body = body.replace("[BOOK_TITLE]", book.getTitle());
    body = body.replaceAll("\\[SOCIAL_URL\\]", socialUrl.replaceAll("\\[CUSTOMER_ID\\]", customerId).replaceAll("\\[SOURCE_ID\\]", sourceId));
    body+="\n\n";
    // Turns the two-character sequence backslash-n from the settings text into real line breaks,
    // while the newlines appended just above are already real.
    body = body.replace("\\n", System.getProperty("line.separator"));

    // SENDTO with a bare mailto: URI limits the chooser to apps that handle e-mail, and the
    // chooser's title is the menu entry's text.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
    emailIntent.setData(Uri.parse("mailto:"));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(emailIntent, shareMenuItem.getTitle()));
  }
}
