/*
 * Fills the same instructions layout as HelpActivity with the info page through
 * HelpActivity.showPage, adds the app's about text and, when the config enables it, shows the
 * footer with a ticket button. As in HelpActivity, an unloaded app sends the user to
 * NorvelorMainActivity first. footerStyle stacks the instructions, app footer and page footer
 * styles on the app style.
 */
package com.norvelor.encuratecore.instructions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.models.InstructionModel;
import com.norvelor.encuratecore.models.StyleModel;

/**
 * Shows the config's info page and the app's about text, with the ticket info button in the
 * footer when the config asks for it.
 */
public class InfoActivity extends NavbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish keeps the unloaded models below from being read.
        if (!AppManager.getInstance().appIsLoaded()) {
            startActivity(new Intent(getApplicationContext(), NorvelorMainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.instructions_act);

        InstructionModel page = app.getInfoPage();
        // A missing page puts null in place of its styles, and showPage then leaves the page views
        // empty while the about text is still set.
        pageStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getInstructionsStyle(),
                page == null ? null : page.getStyle() });
        footerStyle = new StyleModel(app.getStyle(), false, new StyleModel[] {
                app.getInstructionsStyle(),
                app.getFooterStyle(),
                page == null ? null : page.getFooterStyle() });

        HelpActivity.showPage(this, page, pageStyle);

        TextView about = findViewById(R.id.instructions_about);
        about.setText(StyledActivity.fromHtml(app.getAboutText()));
        about.setMovementMethod(LinkMovementMethod.getInstance());

        // Without the flag the footer is not made visible and no click handler is set.
        if (app.getShowTicketInfoButton()) {
            findViewById(R.id.page_footer).setVisibility(View.VISIBLE);
            StyledButton ticketBtn = findViewById(R.id.instructions_ticket_btn);
            // A null text keeps the button's layout text.
            if (app.getTicketInfoText() != null) {
                ticketBtn.setText(app.getTicketInfoText());
            }
            ticketBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read on each tap; a null one does nothing and is not logged.
                    String url = app.getTicketInfoUrl();
                    if (url != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        getLogger().uxOpenTicketInfoUrl(url);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyStyles();
    }

    @Override
    public void onStop() {
        // release the background image
        ImageView bg = findViewById(R.id.bg_img);
        // May be null when onCreate returned before setting the layout.
        if (bg != null) {
            bg.setImageBitmap(null);
        }
        super.onStop();
    }
}
