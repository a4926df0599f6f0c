package com.talvedor.lushu.android.features.offline

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Read-eligibility policy for an installed offline package.
 *
 * Decides whether the local reader may open the package, based on the account key bound to the
 * package and its stored entitlement snapshot, evaluated against the current signed-in account and
 * the current time.
 */
object OfflineReadPolicy {

  /**
   * Matches an ISO-8601 style instant:
   *
   * - `[1]` the `yyyy-MM-dd'T'HH:mm:ss` wall-clock part,
   * - `[2]` optional fractional seconds (only the first three digits contribute milliseconds),
   * - `[3]` an optional zone designation, either `Z` or a `+HH:mm` / `-HH:mm` offset.
   */
  private val ISO_PATTERN = Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})?$""")

  /**
   * `SimpleDateFormat` is not thread-safe and this object is a process singleton, so each thread
   * gets its own instance. Non-lenient so calendar overflow (for example month 13) is rejected.
   *
   * Parses the space-form wall clock `yyyy-MM-dd HH:mm:ss`, which carries no zone and is
   * interpreted as GMT+8.
   */
  private val SPACE_FORMAT: ThreadLocal<SimpleDateFormat> =
    ThreadLocal.withInitial {
      SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("GMT+8")
      }
    }

  internal fun evaluate(
    pkg: OfflineDownloadedPackage,
    signedIn: Boolean,
    currentAccountKey: String?,
    nowMillis: Long,
  ): OfflineReadDecision {
    // Checks run in a fixed order, so a package failing several gates reports the earliest reason;
    // legacy format outranks every other reason.
    if (pkg.isLegacyFormat) return deny(OfflineDenyReason.LEGACY_FORMAT)
    if (!signedIn) return deny(OfflineDenyReason.SIGNED_OUT)

    // The cross-account gate. Without both account keys the package cannot be tied to the current
    // account, so it is unverifiable rather than implicitly readable.
    val packageAccount = pkg.accountKey
    if (packageAccount.isNullOrEmpty() || currentAccountKey.isNullOrEmpty()) {
      return deny(OfflineDenyReason.ACCOUNT_UNVERIFIED)
    }
    // Keys are compared exactly, with no trimming or case folding.
    if (packageAccount != currentAccountKey) return deny(OfflineDenyReason.ACCOUNT_MISMATCH)

    val snapshot = pkg.access ?: return deny(OfflineDenyReason.NO_ENTITLEMENT_SNAPSHOT)
    if (!snapshot.entitled) return deny(OfflineDenyReason.NOT_ENTITLED)

    val contract = snapshot.expiry
    if (contract != null) {
      // A contract that does not fit the snapshot, or a `free` flag that disagrees with
      // `accessState == "FREE"`, cannot be interpreted.
      if (!contract.validFor(snapshot.entitled, snapshot.accessState, snapshot.entitlementType) || snapshot.free != (snapshot.accessState == "FREE")) {
        return deny(OfflineDenyReason.END_DATE_UNREADABLE)
      }
      // A present start-at must not lie after the current time nor after the moment the access
      // snapshot was last refreshed (or downloaded).
      val startAt = snapshot.startAt?.takeIf { it.isNotBlank() }
      if (startAt != null) {
        val startAtMillis = parseEndAt(startAt) ?: return deny(OfflineDenyReason.END_DATE_UNREADABLE)
        // A package whose access was never refreshed is judged against its download time.
        val snapshotMillis = pkg.accessRefreshedAtEpochMillis ?: pkg.downloadedAtEpochMillis
        if (startAtMillis > nowMillis || startAtMillis > snapshotMillis) return deny(OfflineDenyReason.NOT_ENTITLED)
      }
      return when (contract.kind) {
        "PERMANENT" -> OfflineReadDecision.Allowed
        "DAY_INCLUSIVE" -> {
          val deadline = contract.deadlineMillis()!!
          // The deadline instant itself already counts as expired here, unlike the end-at branch
          // below.
          if (nowMillis >= deadline) deny(OfflineDenyReason.EXPIRED) else OfflineReadDecision.Allowed
        }
        else -> deny(OfflineDenyReason.NOT_ENTITLED)
      }
    }

    // Without an expiry contract: a free package is readable, otherwise the end-at date decides.
    if (snapshot.free) return OfflineReadDecision.Allowed
    // A missing or blank end-at means there is no end date, so the package stays readable.
    val endAt = snapshot.endAt?.takeIf { it.isNotBlank() } ?: return OfflineReadDecision.Allowed
    val deadline = parseEndAt(endAt) ?: return deny(OfflineDenyReason.END_DATE_UNREADABLE)
    // Strictly greater, so reading is still allowed at exactly the end-at millisecond.
    return if (nowMillis > deadline) {
      deny(OfflineDenyReason.EXPIRED)
    } else {
      OfflineReadDecision.Allowed
    }
  }

  /**
   * Parses an end-at (or start-at) value into epoch milliseconds. Returns null when the value is
   * unreadable so the caller fails closed.
   *
   * Accepted forms:
   *
   * - Space form `yyyy-MM-dd HH:mm:ss`: a wall clock without zone, interpreted as GMT+8.
   * - ISO form `yyyy-MM-dd'T'HH:mm:ss` with optional fractional seconds and an optional zone:
   *   `Z` parses as UTC, an offset parses with that offset, and no designation means GMT+8.
   *   Offsets beyond 18 hours or with minutes above 59 are rejected.
   *
   * Parsing is non-lenient and must consume the whole string.
   */
  fun parseEndAt(raw: String): Long? {
    // Surrounding whitespace is ignored for both forms.
    val text = raw.trim()

    // Space form: wall clock, no zone designation.
    val spaceFormat = SPACE_FORMAT.get()!!
    val spacePosition = ParsePosition(0)
    val spaceDate = spaceFormat.parse(text, spacePosition)
    // The index check rejects trailing text after the seconds, which parse alone would accept; an
    // ISO string stops at the T and falls through to the ISO form.
    if (spaceDate != null && spacePosition.index == text.length) {
      return spaceDate.time
    }

    // Fractional seconds and zone designations are only accepted in ISO form.
    val match = ISO_PATTERN.matchEntire(text) ?: return null
    val (wallClock, fraction, designation) = match.destructured

    val zoneId =
      when {
        designation == "Z" -> "GMT"
        designation.isEmpty() -> "GMT+8"
        else -> {
          // The regex guarantees two digit pairs, so toInt cannot fail; for example "+05:30" gives
          // 5 and 30 and the zone "GMT+05:30".
          val (hours, minutes) = designation.substring(1).split(":").map(String::toInt)
          if (hours > 18 || minutes > 59 || hours == 18 && minutes != 0) return null
          "GMT$designation"
        }
      }
    // A fresh instance is created on each call because the zone depends on the input, while the
    // shared space-form instance must keep GMT+8.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    format.isLenient = false
    format.timeZone = TimeZone.getTimeZone(zoneId)
    val position = ParsePosition(0)
    val date = format.parse(wallClock, position) ?: return null
    if (position.index != wallClock.length) return null
    // Digits beyond three are dropped, not rounded: ".5" gives 500 ms and ".123987" gives 123 ms.
    val fractionMillis = if (fraction.isEmpty()) 0L else fraction.take(3).padEnd(3, '0').toLong()
    return date.time + fractionMillis
  }

  private fun deny(reason: OfflineDenyReason): OfflineReadDecision.Denied = OfflineReadDecision.Denied(reason)
}

/** 到期日文案（北京时间 yyyy-MM-dd）；endAt 缺失或读不出时为 null。 */
fun offlineExpiryDateText(endAt: String?): String? {
  val millis = endAt?.takeIf { it.isNotBlank() }?.let(OfflineReadPolicy::parseEndAt) ?: return null
  return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+8") }.format(Date(millis))
}
