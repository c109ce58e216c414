package com.garlalin.management.models

import java.io.Serializable

/**
 * The vendor's avatar as the order sends it; the receipt prints vendorAvatarPath instead.
 */
class ImageDTO : Serializable
