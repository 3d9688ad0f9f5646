/*
 * Holds an inclusive range of local date-times, checked at construction, and tests containment and
 * overlap against any Span of LocalDateTime through its start() and end() accessors. The overlap
 * tests order values with the static compare helpers, which check date fields and then time
 * fields. The containment tests use compareTo directly.
 */
package org.quarevik.relatable.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Represents a time span from the start to the end time.
 *
 * @param start Start of the time span
 * @param end End of the time span
 */
public record TimeSpan(LocalDateTime start, LocalDateTime end) implements Span<LocalDateTime> {
	public TimeSpan(LocalDateTime start, LocalDateTime end) {
		if (start == null || end == null) {
			throw new IllegalArgumentException("Start and End must not be null");
		}
		// Equal start and end are allowed, which gives a zero-length span.
		if (start.compareTo(end) > 0) {
			throw new IllegalArgumentException("Start must be before or equal to end");
		}

		this.start = start;
		this.end = end;
	}

	public boolean overlaps(Span<LocalDateTime> o) {
		// Spans overlap when each one's end is at or after the other's start, so 10:00–11:00 and
		// 11:00–12:00 overlap because the shared 11:00 compares as equal.
		int endToOtherStart = compare(end, o.start());
		if (endToOtherStart >= 0) {
			int otherEndToStart = compare(o.end(), this.start());
			if (otherEndToStart >= 0)
				return true;
		}
		return false;
	}

	public boolean contains(Span<LocalDateTime> other) {
		return start.compareTo(other.start()) <= 0 && end.compareTo(other.end()) >= 0;
	}

	public boolean isContainedBy(Span<LocalDateTime> other) {
		return other.start().compareTo(start) <= 0 && other.end().compareTo(end) >= 0;
	}

	/**
	 * Runs the same two checks as overlaps in the other order, so for any span it returns the same
	 * result.
	 */
	public boolean isOverlappedBy(Span<LocalDateTime> other) {
		int otherEndToStart = compare(other.end(), start);
		if (otherEndToStart >= 0) {
			int endToOtherStart = compare(end, other.start());
			return endToOtherStart >= 0;
		}
		return false;
	}

	/**
	 * The time of day is compared only when the two dates are equal.
	 */
	public static int compare(LocalDateTime dateTime, LocalDateTime otherDateTime) {
		LocalDate dateOne = dateTime.toLocalDate();
		int cmp = compare(dateOne, otherDateTime.toLocalDate());
		if (cmp == 0) {
			LocalTime timeOne = dateTime.toLocalTime();
			cmp = compare(timeOne, otherDateTime.toLocalTime());
		}
		return cmp;
	}

	public static int compare(LocalDate date, LocalDate otherDate) {
		// Returns the difference of the first field that differs, not just -1, 0 or 1; for
		// example, months 5 and 2 give 3, so callers should rely only on the sign.
		int cmp = date.getYear() - otherDate.getYear();
		if (cmp == 0) {
			cmp = date.getMonthValue() - otherDate.getMonthValue();
			if (cmp == 0) {
				cmp = date.getDayOfMonth() - otherDate.getDayOfMonth();
			}
		}
		return cmp;
	}

	/**
	 * Checks the hour, then the minute, then the second, then the nanosecond, and stops at the
	 * first field that differs.
	 */
	public static int compare(LocalTime time, LocalTime other) {
		int cmp = Integer.compare(time.getHour(), other.getHour());
		if (cmp == 0) {
			cmp = Integer.compare(time.getMinute(), other.getMinute());
			if (cmp == 0) {
				cmp = Integer.compare(time.getSecond(), other.getSecond());
				if (cmp == 0) {
					cmp = Integer.compare(time.getNano(), other.getNano());
				}
			}
		}
		return cmp;
	}
}
