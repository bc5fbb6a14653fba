package co.misaro.betterpos.data.local.entities

/**
 * value is nullable, so a key can be present with no value.
 */
data class StoreSettingEntity(
  val key: String,
  val value: String?,
  val updatedAt: String,
)
