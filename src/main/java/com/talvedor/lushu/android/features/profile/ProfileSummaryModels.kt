/*
 * Parses the date part of a membership end date and formats the days left until it.
 */
package com.talvedor.lushu.android.features.profile

import java.time.DateTimeException
import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal fun limitedRemainingDaysText(endDateText: String, today: LocalDate): String? {
  val endDate = try {
    // Drops any time part after a space or 'T', leaving a year-month-day form.
    val datePart = endDateText
      .trim()
      .substringBefore(' ')
      .substringBefore('T')
    val parts = datePart.split('-')
    require(parts.size == 3)
    LocalDate.of(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
  } catch (error: IllegalArgumentException) {
    // Missing parts and non-numeric parts throw IllegalArgumentException, and either case yields
    // null.
    return null
  } catch (error: DateTimeException) {
    return null
  }
  val remainingDays = ChronoUnit.DAYS.between(today, endDate)
  // The end date itself gives 0 days; dates already past give null.
  if (remainingDays < 0) return null
  return "剩余 $remainingDays 天"
}
