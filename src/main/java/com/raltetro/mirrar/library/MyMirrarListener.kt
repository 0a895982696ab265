package com.raltetro.mirrar.library

import android.graphics.Bitmap

/**
 * Every argument below is nullable, so each implementation must handle a null product code, image
 * URL or bitmap.
 */
interface MyMirrarListener {
    // #when sdk loaded
    fun onSdkLoaded()

    // #when take a photo button clicked
    fun onTakePhoto()

    // #when whatsapp button clicked
    fun onClickWhatsapp(imageUrl: String?)

    // #when share button clicked
    fun onClickShare(image: Bitmap?)

    // #when download button clicked
    fun onClickDownload(image: Bitmap?)

    // #when details button clicked
    fun onClickDetails(productCode: String?)

    // #when add to cart button clicked
    fun onClickCart(productCode: String?)

    // #when add to wishlist button clicked
    fun onClickWhishlist(productCode: String?)

    // #when remove from wishlist clicked
    fun onClickUnWhishlist(productCode: String?)

    // #when removed from cart
    fun onClickUnCart(productCode: String?)

    // #when jewellery selected
    fun onJewellerySelect(productCode: String?)

    // #button back click
    fun onBackPressed()

    fun onSubmitReview()

    /**
     * Passes no exception or message, so a handler only learns that something failed.
     */
    fun exceptionOccur()
}
