package com.oblazo.android.inapp.api.request

import android.content.Context

import com.oblazo.android.commons.api.requests.BaseApplicationRequest

/**
 * InAppApplicationRequest class
 * Class for the Application request
 */
internal class InAppApplicationRequest constructor(context: Context) : BaseApplicationRequest(context, listOf("inapp"))
