/*
 * Orders announcements newest first by createdAt, with null timestamps sorted to the end.
 */
package com.alpha.development.data.repository

import com.alpha.development.data.model.Announcement

    class FetchAnnouncementsComparator : Comparator<Announcement> {
        override fun compare(a: Announcement, b: Announcement) =
            compareValues(b.createdAt, a.createdAt)
    }
