package com.lorvetor.tappandroid.Adapters

import android.graphics.Bitmap
import com.lorvetor.tappandroid.Helpers.ProfileDataType

// This class defines an editable field
data class EditFieldDef(
    val key: String,              //                 ex: "custom-description" or "company-website"
    val title: String,            //                ex: Description
    val subtitle: String,         //           ex: Built awesome Tapp cards!
    val image: Bitmap?,
    val dataType: ProfileDataType //                     ex: RichText
    )
