/*
 * Shows a one-row settings section whose button logs the current Parse user out. Tapping the row
 * opens a confirmation dialog. Confirming shows a spinner, runs the logout in the background, and
 * then closes the hosting screen. The section header is bound to empty text. The section relies on
 * its constructor context being an Activity.
 */
package com.lorvetor.tappandroid

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.ParseUser
import com.lorvetor.tappandroid.Adapters.ButtonCellViewHolder
import com.lorvetor.tappandroid.Adapters.SectionTitleHeaderViewHolder
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SettingsLogoutSection(val context: Context): StatelessSection(
        SectionParameters.builder()
                .itemResourceId(R.layout.layout_button_cell)
                .headerResourceId(R.layout.layout_section_title_header)
                .build()) {


    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ButtonCellViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionTitleHeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // A safe cast is used, so a holder of any other type is left unbound and gets no click
        // listener.
        val h = holder as? ButtonCellViewHolder
        h?.buttonTitleTextView?.text = "ACCOUNT"
        h?.buttonActionTextView?.text = "Log Out"

        // The listener is set again on every bind, and each new one replaces the previous one on
        // the same container.
        h?.container?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Are you sure you want to log out?")
                builder.setPositiveButton("Log Out", { dialog, _ ->
                    val hud = KProgressHUD.create(context, KProgressHUD.Style.SPIN_INDETERMINATE)
                            .show()
                    // The spinner is dismissed and the activity finished only inside the
                    // completion callback, so the screen stays open until logout finishes; the
                    // cast requires the context to be an Activity.
                    ParseUser.logOutInBackground({
                        hud.dismiss()
                        (context as Activity).finish()
                    })
                })
                // Cancel does nothing beyond the dialog's default dismissal.
                builder.setNegativeButton("Cancel", { dialog, which ->

                })
                builder.show()
            }
        })

    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val h = holder as? SectionTitleHeaderViewHolder
        h?.sectionTitleTextView?.text = ""
    }

    override fun getContentItemsTotal(): Int {
        // This section always has exactly one row.
        return 1
    }

}
