package com.garlalin.management.models

import java.io.Serializable

/**
 * The vendor's avatar as the order sends it; the app reads none of its fields.
 */
class ImageDTO : Serializable
