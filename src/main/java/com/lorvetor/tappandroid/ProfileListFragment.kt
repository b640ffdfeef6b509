/*
 * Shows the current user's profile fields in a two-section list and builds the map of values to
 * share for one mode. The mode comes from the fragment arguments and is read in onCreate. onStart
 * builds the list only once the account data is loaded. Both sections share one adapter and one
 * drag helper, and setEditMode pushes the editing flag into them. getDataToShare reads the account
 * data directly and does not depend on the list existing.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.toList

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.fragment_profile_list.view.*

private const val ARG_MODE = "mode"

class ProfileListFragment : Fragment() {

	/**
	 * Mode 0 selects the professional key set in getDataToShare. Any other value selects the
	 * personal set.
	 */
	private var mode: Int = 0
	var editing: Boolean = false
	/**
	 * Both sections stay null until finishSetup runs, so callers use safe calls on them.
	 */
	var activatedSection: ProfileCellSection? = null
	var unactivatedSection: ProfileCellSection? = null

	private var listener: OnFragmentInteractionListener? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			mode = it.getInt(ARG_MODE)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_profile_list, container, false)
	}

	override fun onStart() {
		super.onStart()
		// Each call builds a new adapter and sections, replacing earlier ones. It needs the view
		// and context to exist, or the !! operators throw. The section argument 0 marks the
		// activated section and 1 the unactivated one.
		fun finishSetup() {
			this.view!!.recyclerView.layoutManager = LinearLayoutManager(context)
			val adapter = SectionedRecyclerViewAdapter()
			activatedSection = ProfileCellSection(
				mode == 0,
				0,
				false,
				this.context!!
			)
			adapter.addSection("activated", activatedSection)
			unactivatedSection = ProfileCellSection(
				mode == 0,
				1,
				false,
				this.context!!
			)
			adapter.addSection("unactivated", unactivatedSection)
			this.view!!.recyclerView.adapter = adapter

			// The helper's callback is tied to the activated section only, though both sections
			// get the same helper below.
			val helper =
				ItemTouchHelper(ItemTouchHelperCallback(activatedSection!!))
			helper.attachToRecyclerView(this.view!!.recyclerView)
			activatedSection!!.itemTouchHelper = helper
			activatedSection!!.adapter = this.view!!.recyclerView.adapter
			unactivatedSection!!.itemTouchHelper = helper
			unactivatedSection!!.adapter = this.view!!.recyclerView.adapter
		}
		// With no current user or account data, no list is built.
		val accountData = User.currentUser?.accountData ?: return
		if (accountData.isDataAvailable) {
			finishSetup()
		} else {
			// Account data not loaded yet: build the list once the fetch succeeds, if the view
			// is still there
			accountData.fetchInBackground<AccountData> { _, e ->
				if (e == null && view != null) finishSetup()
			}
		}
	}

	fun onButtonPressed(uri: Uri) {
		listener?.onFragmentInteraction(uri)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// A host that does not implement the listener makes attaching fail.
		if (context is OnFragmentInteractionListener) {
			listener = context
		} else {
			throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
		}
	}

	override fun onDetach() {
		super.onDetach()
		// Cleared so that onButtonPressed does nothing once the host is detached.
		listener = null
	}

	interface OnFragmentInteractionListener {
		fun onFragmentInteraction(uri: Uri)
	}

	companion object {
		@JvmStatic
		fun newInstance(mode: Int) =
			ProfileListFragment().apply {
				arguments = Bundle().apply {
					putInt(ARG_MODE, mode)
				}
			}
	}

	fun setEditMode(newMode: Boolean) {
		editing = newMode

		activatedSection?.editing = editing
		unactivatedSection?.editing = editing
		// A full rebind makes every visible cell redraw in the new editing state.
		// Before the account data has arrived there is no list yet.
		this.view?.recyclerView?.adapter?.notifyDataSetChanged()
	}

	/**
	 * A profile key is copied only if it is activated for this mode (the full-name key always
	 * qualifies), present in the data and non-null. For example, an activated, present LinkedIn
	 * key also adds the public profile URL and LinkedIn full-name entries, using "" where those
	 * are missing.
	 */
	fun getDataToShare(): MutableMap<String, String> {
		val tappKeysToShare: MutableMap<String, String> = mutableMapOf()
		val data = User.currentUser?.accountData ?: return tappKeysToShare
		val activatedKeys =
			(if (mode == 0) data.professionalKeys else data.personalKeys)?.toList<String>() ?: listOf()
		for (key in TappKeys.profileDataKeys) {
			if (!(activatedKeys.contains(key) || key == resources.getString(R.string.profileDataKeyFullName)) || !data.has(
					key
				) || data.getString(key) == null
			)
				continue
			tappKeysToShare.put(key, data.getString(key))
			if (key == resources.getString(R.string.profileDataKeyLinkedIn)) {
				tappKeysToShare.put(
					resources.getString(R.string.profileDataKeyLinkedInPublicProfileUrl),
					data.linkedInPublicProfileURL ?: ""
				)
				tappKeysToShare.put(
					resources.getString(R.string.profileDataKeyLinkedInFullName),
					data.linkedInFullName ?: ""
				)
			}
			if (key == resources.getString(R.string.profileDataKeyTwitter))
				tappKeysToShare.put(
					resources.getString(R.string.profileDataKeyTwitterID), data.twitterID ?: ""
				)
			if (key == resources.getString(R.string.profileDataKeyInstagram))
				tappKeysToShare.put(
					resources.getString(R.string.profileDataKeyInstagramID), data.instagramID ?: ""
				)
			if (key == resources.getString(R.string.profileDataKeyFacebook))
				tappKeysToShare.put(
					resources.getString(R.string.profileDataKeyFacebookFullName),
					data.facebookFullName ?: ""
				)
		}
		// The name parts are always written, even when not activated, and the full name here
		// overwrites any value set in the loop.
		tappKeysToShare.put(
			resources.getString(R.string.profileDataKeyNamePrefix),
			data.namePrefix ?: ""
		)
		tappKeysToShare.put(
			resources.getString(R.string.profileDataKeyGivenName),
			data.givenName ?: ""
		)
		tappKeysToShare.put(
			resources.getString(R.string.profileDataKeyMiddleName),
			data.middleName ?: ""
		)
		tappKeysToShare.put(
			resources.getString(R.string.profileDataKeyFamilyName),
			data.familyName ?: ""
		)
		tappKeysToShare.put(
			resources.getString(R.string.profileDataKeyFullName),
			data.fullName ?: ""
		)
		// The image URL entry is added only when a profile image exists.
		if (data.profileImage != null)
			tappKeysToShare.put(
				resources.getString(R.string.profileDataKeyProfileImageUrl),
				data.profileImage?.url ?: ""
			)
		return tappKeysToShare
	}
}
