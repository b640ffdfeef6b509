/*
 * Caches a map row's MapView, two text views and overlay layout once per holder.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.lorvetor.tappandroid.R

class ProfileMapViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
    /**
     * A MapView only renders once its owner forwards the lifecycle calls to it.
     */
    val mapView = view?.findViewById<MapView>(R.id.mapView)
    val locationTextView = view?.findViewById<TextView>(R.id.locationTextView)
    val timeTextView = view?.findViewById<TextView>(R.id.timeTextView)
    val overlayView = view?.findViewById<ConstraintLayout>(R.id.overlayView)
}
