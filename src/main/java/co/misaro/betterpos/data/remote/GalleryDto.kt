/*
 * Gallery image entry whose featured flag is read through the adapter bound to @LenientBoolean.
 */
package co.misaro.betterpos.data.remote

data class GalleryDto(
    val url: String?,
    @LenientBoolean val featured: Boolean?,
)
