/*
 * Shows where the user met a contact as one optional map row under a title header, inside a
 * sectioned RecyclerView. It reads the contact, its coordinates and whether a location exists from
 * the hosting ContactDetailActivity. Binding hides the overlay and reverse-geocodes the
 * coordinates on a background thread. It then fills in the place and the meeting time on the UI
 * thread and shows the overlay. Creating an item holder starts its MapView, and this section, as
 * the map callback, centres the map on the same coordinates and draws a circle there.
 */
package com.lorvetor.tappandroid

import android.content.Context
import android.location.Geocoder
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.lorvetor.tappandroid.Adapters.ProfileMapViewHolder
import com.lorvetor.tappandroid.Adapters.SectionTitleHeaderViewHolder
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.text.DateFormat
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MapSection(context: Context) : StatelessSection(SectionParameters.builder()
    .itemResourceId(R.layout.layout_profile_map)
    .headerResourceId(R.layout.layout_section_title_header)
    .build()), OnMapReadyCallback {
    /**
     * The cast throws if the section is built with any Context other than a ContactDetailActivity.
     */
    val context = context as ContactDetailActivity
    /**
     * Both formatters follow the device's locale and its 12/24-hour setting.
     */
    val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)

    override fun getContentItemsTotal(): Int {
        // The map row exists only when the activity reports a location, so the count is 1 or 0.
        return if (context.hasLocation) 1 else 0
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val mapViewHolder = holder as? ProfileMapViewHolder
        // With no contact loaded, the holder is left as it was.
        val contact = context.contact ?: return
        val coordinates = context.coordinates
        if (coordinates != null) {
            val geocoder = Geocoder(context)
            // The overlay stays hidden until the lookup returns an address, so it never shows
            // while text is still being fetched.
            mapViewHolder?.overlayView?.visibility = View.INVISIBLE
            // getFromLocation blocks on I/O, so it runs off the main thread and only the view
            // updates go back through uiThread.
            doAsync{
                val addresses = geocoder.getFromLocation(
                    coordinates.latitude,
                    coordinates.longitude,
                    1)
                uiThread {
                    // The geocoder answers null as well as an empty list when nothing matches.
                    if((addresses?.size ?: 0) > 0) {
                        val address = addresses.first()
                        mapViewHolder?.locationTextView?.text = "${address.locality}, ${address.adminArea}"
                        // The meeting time comes from the relationship's initial contact, falling
                        // back to the invitation's creation time, and is left blank if neither
                        // exists.
                        var date: Date? = contact.relationship?.initialContact
                        if(date == null && contact.invitation != null) {
                            date = contact.invitation?.createdAt
                        }
                        mapViewHolder?.timeTextView?.text =
                            if(date != null) {
                                "${timeFormat.format(date)} on ${dateFormat.format(date)}"
                            } else {
                                ""
                            }
                        mapViewHolder?.overlayView?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            mapViewHolder?.overlayView?.visibility = View.INVISIBLE
        }
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        val holder = ProfileMapViewHolder(view)
        // onCreate must run before getMapAsync. The null bundle means no saved map state is
        // restored, and onResume lets the view start drawing right away.
        holder.mapView?.onCreate(null)
        holder.mapView?.getMapAsync(this)
        holder.mapView?.onResume()
        return holder
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return SectionTitleHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as? SectionTitleHeaderViewHolder ?: return
        // The first name is added, upper-cased, only when it is present and not blank.
        if(context.contact?.firstName?.isNullOrBlank() == false) {
            headerHolder.sectionTitleTextView?.text = "YOU MET ${context.contact?.firstName?.toUpperCase()} AT:"
        } else {
            headerHolder.sectionTitleTextView?.text = "YOU MET AT:"
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        googleMap?.let {
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            val coordinates = context.coordinates
            // A shift of 0.005 degrees of latitude is about 555 m, so the point sits above the
            // centre of the view at zoom 13.5.
            coordinates?.let {
                // Center the camera slightly south of the location
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(coordinates.latitude - 0.005, coordinates.longitude), 13.5f))
                // The radius is in metres, so the translucent accent circle covers about 500 m
                // around the exact point.
                googleMap.addCircle(CircleOptions()
                    .center(coordinates)
                    .fillColor(context.resources.getColor(R.color.colorAccentTranslucent))
                    .radius(500.0)
                    .strokeColor(context.resources.getColor(R.color.colorAccent))
                    .strokeWidth(4.0f))
            }
        }
    }

}
