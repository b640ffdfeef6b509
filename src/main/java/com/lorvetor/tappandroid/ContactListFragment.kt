/*
 * Shows the contacts held by ContactsManager in a RecyclerView with a sticky letter index, a
 * search box, and a fast scroller on Android M and later. onStart builds the adapter from a copy
 * of the manager's current list. onResume and permission results ask the manager to fetch, and the
 * callback runs updateContactsList, which copies the new list into allContacts. filterContacts
 * derives the shown contacts from allContacts, recentsMode and searchString. updateSearch,
 * setRecents and updateContactsList then notify the adapter and rebuild the index from that same
 * list, and the hosting context must implement OnFragmentInteractionListener or onAttach throws.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactsManager

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [ContactListFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [ContactListFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ContactListFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing outside that
     * window.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Assigned in onStart; updateSearch, setRecents, filterContacts and checkPermissions throw
     * UninitializedPropertyAccessException if called before then.
     */
    lateinit var contactsAdapter: ContactsAdapter
    /**
     * When true, filterContacts keeps only contacts with a tappId or invitationId, newest
     * tappedTime first, capped at 20.
     */
    var recentsMode : Boolean = false
    /**
     * Last query accepted by updateSearch; null or blank means no text filter is applied.
     */
    var searchString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only this layout's fastScroller is looked up, since onStart binds it only on M and
            // later.
            return inflater.inflate(R.layout.fragment_contact_list, container, false)
        } else {
            return inflater.inflate(R.layout.fragment_contact_list_legacy, container, false)
        }

    }

    // The support library's Fragment has no requireView; the view exists from onCreateView on.
    private fun requireView(): View = view!!

    override fun onStart() {
        super.onStart()
        // If the fragment has no context, onStart returns before contactsAdapter is assigned.
        val ctx = context ?: return
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(ctx)
        // toList gives the adapter a snapshot, so later changes in the manager show up only after
        // updateContactsList.
        contactsAdapter = ContactsAdapter(ctx, ContactsManager.contacts.toList())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = contactsAdapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<br.com.stickyindex.view.FastScroller>(R.id.fastScroller).bindRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        }
        requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).bindRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        // The index gets one character per shown contact, in list order, as built by
        // convertToIndexList.
        requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).refresh(convertToIndexList(contactsAdapter.contacts))
        requireView().findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing more, because the list is already filtered on every text
            // change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                updateSearch(newText)
                return true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Contacts already loaded are shown at once; otherwise the progress bar stays up until the
        // fetch callback hides it.
        if (ContactsManager.contacts.size > 0) {
            updateContactsList()
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }

        // A fetch starts on every resume; activity!! throws if the fragment is detached at this
        // point.
        ContactsManager.fetchContacts ( activity!! ) {
            updateContactsList()
        }
    }

    fun updateSearch(query: String?) {
        // Skipping a repeated query avoids a refilter. Because searchString starts as null, an
        // initial null query is also skipped.
        if (searchString == query) {
            return
        }
        searchString = query
        if (query == null) {
            // A null query drops the search box's focus before the full list is restored.
            requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        }
        filterContacts()
        contactsAdapter.notifyDataSetChanged()
        requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).refresh(convertToIndexList(contactsAdapter.contacts))
    }

    fun filterContacts() {
        val localSearchString = searchString
        var baseList = contactsAdapter.allContacts
        if (recentsMode) {
            // Example: if contacts A and C have a tappId or invitationId, with tappedTime 5 and 9,
            // and B has neither, the result is [C, A].
            baseList = baseList.filter { !it.tappId.isNullOrBlank() || !it.invitationId.isNullOrBlank() }.sortedByDescending { it.tappedTime }
        }
        if (localSearchString == null || localSearchString.isBlank() == true) {
            // With no search text, recents mode shows at most 20 entries; 35 recents become the 20
            // newest.
            if (recentsMode && baseList.size > 20) {
                baseList = baseList.subList(0, 20)
            }
            contactsAdapter.contacts = baseList
            return
        }

        // Matching ignores case on displayName or sortKey, so "ann" matches "Joanna". A null field
        // never matches.
        var newContacts = baseList.filter {
                it.displayName?.contains(localSearchString, true) == true ||
                it.sortKey?.contains(localSearchString, true) == true
        }
        // The cap is applied after the search, so recents mode shows at most the 20 newest
        // matches.
        if (recentsMode && newContacts.size > 20) {
            newContacts = newContacts.subList(0, 20)
        }
        contactsAdapter.contacts = newContacts
    }

    fun updateContactsList() {
        // A load may end after the page's view is gone; the next onResume shows its contacts.
        if (view == null) return
        val updatedContacts = ContactsManager.contacts
        // allContacts is the base list for every later filterContacts call, so it must be replaced
        // before filtering.
        contactsAdapter.allContacts = updatedContacts.toList()
        filterContacts()
        // The progress bar is hidden only when it is visible; the first completed load clears it.
        if(requireView().findViewById<ProgressBar>(R.id.progressBar) != null && requireView().findViewById<ProgressBar>(R.id.progressBar).visibility == View.VISIBLE) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
        contactsAdapter.notifyDataSetChanged()
        // The index is rebuilt from the filtered list, not from allContacts, so its letters match
        // the rows shown.
        if (requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex) != null) {
            requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).refresh(convertToIndexList(contactsAdapter.contacts))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The ask is answered, so loading is released once the permission is granted; contacts are
        // fetched again whatever the grant results are (after a denial that fetch returns at once).
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) ContactsManager.loading = false
        ContactsManager.fetchContacts ( activity!! ) {
            updateContactsList()
        }
    }

    fun checkPermissions() {
        // A fetch starts only when the adapter holds no contacts; if some are already loaded, this
        // does nothing.
        if (contactsAdapter.allContacts.size == 0) {
            ContactsManager.fetchContacts ( activity!! ) {
                updateContactsList()
            }
        }

    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the listener fails fast here rather than later in
            // onButtonPressed.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     *
     *
     * See the Android Training lesson [Communicating with Other Fragments]
     * (http://developer.android.com/training/basics/fragments/communicating.html)
     * for more information.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Switching modes refilters with the current searchString still in effect.
     */
    fun setRecents(mode: Boolean) {
        recentsMode = mode
        filterContacts()
        contactsAdapter.notifyDataSetChanged()
        requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).refresh(convertToIndexList(contactsAdapter.contacts))
        if (recentsMode) {
            // Recents are ordered by tappedTime, not by name, so the letter index is hidden while
            // this mode is on.
            requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<br.com.stickyindex.view.StickyIndex>(R.id.stickyIndex).visibility = View.VISIBLE
        }
    }

    /**
     * Returns one character per contact. A null, empty or digit-leading sortKey gives '#';
     * otherwise it gives the uppercased first character. For example, sortKeys "bob", "42" and
     * null give ['B', '#', '#'].
     */
    fun convertToIndexList(contacts: List<Contact>): CharArray {
        val indexList = ArrayList<Char>()
        for (contact in contacts) {
            if (contact.sortKey != null && contact.sortKey!!.isNotEmpty()) {
                if (contact.sortKey!![0].isDigit()) {
                    indexList.add('#')
                }
                else {
                    indexList.add(contact.sortKey!!.toUpperCase()[0])
                }
            } else {
                indexList.add('#')
            }
        }
        return indexList.toCharArray()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ContactListFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): ContactListFragment {
            val fragment = ContactListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
