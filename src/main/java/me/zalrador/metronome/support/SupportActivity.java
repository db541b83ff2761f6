/*
 * Shows the support screen: a toolbar whose up arrow acts as back, and one button that reports a
 * support event and opens a mail app with the log attached. Views are fetched through a lazily
 * built map keyed by id. On each creation, a screen event is sent for the support screen.
 */
package me.zalrador.metronome.support;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.resources.ResourceIds;
import me.zalrador.metronome.R;
import me.zalrador.metronome.events.ServiceLocator;
import me.zalrador.metronome.screen.Screen;

public final class SupportActivity extends AppCompatActivity {

  /**
   * A raw map from boxed view id to view, created on the first lookup.
   */
  private HashMap viewCache;
  private final AppLogger log = AppLogger.LoggerFactory.create("SupportActivity");

  private final void setupToolbar() {
    setSupportActionBar((Toolbar) findViewCached(ResourceIds.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.support_title);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    ((Toolbar) findViewCached(ResourceIds.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        onBackPressed();
      }
    });
  }

  // Views are looked up once and then served from the cache.
  public View findViewCached(int id) {
    if (viewCache == null) {
      viewCache = new HashMap<>();
    }
    // A view not found is stored as null, so that id is queried again on each call.
    View view = (View) viewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      viewCache.put(id, view);
    }
    return view;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_support);
    setupToolbar();
    ((Button) findViewCached(ResourceIds.supportButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        SupportActivity.handleSupportClick(SupportActivity.this);
      }
    });
    ServiceLocator.screenEvents().forScreen(Screen.support()).send();
  }

  public static final void handleSupportClick(SupportActivity activity) {
    activity.sendSupportEmail();
  }

  // Prefers the Gmail app and falls back to a chooser of mail apps.
  private final void sendSupportEmail() {
    // The support event is reported before any intent is built, so it counts even when no mail app
    // is found.
    ServiceLocator.supportEvents().report();
    // Both intents are built before either is checked, so attachLogs can run twice and write the
    // day's zip each time.
    Intent intent = SendLogIntentFactory.getInstance(this).createGmailIntent();
    Intent chooserIntent = SendLogIntentFactory.getInstance(this).createChooserIntent();
    Intent mailIntent = null;
    // A null component means no installed app handles that intent.
    ComponentName component = intent != null ? intent.resolveActivity(this.getPackageManager()) : null;
    if (component != null) {
      mailIntent = intent;
    } else {
      ComponentName chooserComponent = chooserIntent.resolveActivity(getPackageManager());
      if (chooserComponent != null) {
        mailIntent = chooserIntent;
      }
    }
    if (mailIntent != null) {
      this.startActivity(mailIntent);
    } else {
      // With no handler for either intent, nothing starts and the failure is only logged.
      log.error("Failed to find mail app", new Exception("Failed to find mail app"));
    }

  }


}
