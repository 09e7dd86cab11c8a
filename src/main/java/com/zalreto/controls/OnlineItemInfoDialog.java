/*
 * Shows an item's name, author, brand and description. OK closes the dialog, and a neutral button
 * opens ContactAuthorDialog for the same item. info is set with setInfo before the first show and
 * restored from the saved state when the fragment is recreated. Subclasses can add a positive
 * button by overriding onSetPositive.
 */
package com.zalreto.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.zalreto.WebApiAccessor;
import com.zalreto360.android.R;

public class OnlineItemInfoDialog extends DialogFragment
{
    protected Zalreto360ItemInfo info;
    private WebApiAccessor webApiAccessor;
    private TextView textViewBy;
    private TextView textViewCompany;
    private TextView textViewDescription;
    private TextView textViewName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A dialog that the system recreates, e.g. after a rotation, takes info from its saved state.
        if (savedInstanceState != null)
            info = savedInstanceState.getParcelable("info");
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.panorama_info_dialog, null);

        textViewBy = (TextView) view.findViewById(R.id.textViewInfoBy);
        textViewCompany = (TextView) view.findViewById(R.id.textViewInfoCompany);
        textViewDescription = (TextView) view.findViewById(R.id.textViewInfoDescription);
        textViewName = (TextView) view.findViewById(R.id.textViewInfoName);

        // Needs all four views found above and a non-null info.
        showInfo();

        builder.setView(view);

        builder.setNegativeButton(R.string.dialog_ok,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    getDialog().cancel();
                }
            }
        );

        builder.setNeutralButton(R.string.contact_author_title,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // This dialog closes before the contact dialog opens, so only one is on
                        // screen.
                        getDialog().cancel();

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        final ContactAuthorDialog contactAuthorDialog = new ContactAuthorDialog();
                        // The same info object is handed over, and the contact dialog saves it in
                        // its own state.
                        contactAuthorDialog.setInfo(info);
                        contactAuthorDialog.show(fm, null);
                    }
                }
        );

        // Called after the other buttons are set and before create, so a positive button added
        // here becomes part of the dialog.
        onSetPositive(builder);

        return builder.create();
    }

    private void showInfo()
    {
        textViewBy.setText(info.author);
        textViewCompany.setText(info.brand);
        textViewDescription.setText(info.description);

        textViewName.setText(info.name);
    }

    public void setInfo(Zalreto360ItemInfo info)
    {
        this.info = info;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateDialog reads back; info must be Parcelable for this
        // call.
        outState.putParcelable("info", info);
    }

    /**
     * Does nothing by default, which leaves the dialog without a positive button.
     */
    public void onSetPositive(AlertDialog.Builder builder)
    {

    }
}
