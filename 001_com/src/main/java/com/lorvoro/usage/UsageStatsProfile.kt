/*
 * Holds usage statistics in nullable mutable properties: a profile wraps one UsageStats, which
 * holds lists of Ebook and Audiobook entries, each carrying month, year and a list of days, all as
 * strings. Each class overrides toString to print its fields, nesting the children's output.
 */
package com.lorvoro.usage

import z9.c

class UsageStatsProfile {

    @c("usageStats")
    var usageStats: UsageStats? = null

    override fun toString(): String {
        // A null field prints as "null" through string concatenation.
        return "UsageStatsProfile{" +
                "usageStats=" + usageStats +
                '}'
    }

    class UsageStats {
        @c("ebook")
        var ebooks: List<Ebook>? = null


        @c("audiobook")
        var audiobooks: List<Audiobook>? = null

        override fun toString(): String {
            return "UsageStats{" +
                    "ebooks=" + ebooks +
                    ", audiobooks=" + audiobooks +
                    '}'
        }

    }

    /**
     * Ebook and Audiobook have the same fields and the same toString layout, and differ only in
     * class name and in the prefix that toString prints.
     */
    class Ebook {

        @c("month")
        var month: String? = null

        @c("year")
        var year: String? = null

        @c("days")
        var days: List<String>? = null

        override fun toString(): String {
            return "Ebook{" +
                    "month='" + month + '\'' +
                    ", year='" + year + '\'' +
                    ", days=" + days +
                    '}'
        }
    }

    class Audiobook {

        @c("month")
        var month: String? = null

        @c("year")
        var year: String? = null

        @c("days")
        var days: List<String>? = null

        override fun toString(): String {
            return "Audiobook{" +
                    "month='" + month + '\'' +
                    ", year='" + year + '\'' +
                    ", days=" + days +
                    '}'
        }
    }
}
