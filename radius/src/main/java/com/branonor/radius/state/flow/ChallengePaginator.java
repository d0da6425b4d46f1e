package com.branonor.radius.state.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChallengePaginator {

    public static final int MAX_CHALLENGE_LENGTH = 250;
    public static final String MORE_SUFFIX = "\n(n/p for more/prev)";
    private static final int SUFFIX_LEN = MORE_SUFFIX.length();
    /**
     * Room left for page text once the suffix is added. With the 250 limit and the 20-character
     * suffix this is 230.
     */
    private static final int PAGE_BUDGET = MAX_CHALLENGE_LENGTH - SUFFIX_LEN;

    /**
     * Splits a challenge message into pages when it is longer than {@value MAX_CHALLENGE_LENGTH} characters.
     *
     * <p>{@code fullMessage} is split on " \n" boundaries into entries; no page break will ever
     * fall inside one of these entries. When there is more than one page, every page gets
     * {@link #MORE_SUFFIX} appended so the user knows how to navigate between pages.
     *
     * @param fullMessage the complete challenge message
     * @return an ordered list of pages
     */
    public static List<String> buildPages(String fullMessage) {
        // Messages within the limit come back as a single page with no suffix and are not split.
        if (fullMessage.length() <= MAX_CHALLENGE_LENGTH) {
            return Arrays.asList(fullMessage);
        }

        String[] entries = fullMessage.split(" \\n");
        List<String> pages = new ArrayList<>();
        StringBuilder current = new StringBuilder();

        for (String entry : entries) {
            // The 2 counts the " \n" separator that split() consumed and that is put back between
            // entries.
            int addedLen = current.isEmpty() ? entry.length() : 2 + entry.length();
            // A page is closed only once it holds at least one entry, so one entry longer than the
            // budget still gets a page of its own and that page can go past the limit.
            if (!current.isEmpty() && current.length() + addedLen > PAGE_BUDGET) {
                pages.add(current + MORE_SUFFIX);
                // Each page after the first starts with the separator, so joining all pages
                // without their suffixes gives back the original text.
                current = new StringBuilder(" \n");
            } else if (!current.isEmpty()) {
                current.append(" \n");
            }
            current.append(entry);
        }

        if (!current.isEmpty()) {
            // The suffix goes on the last page only when an earlier page exists. The early return
            // above already covers short messages.
            pages.add(pages.isEmpty() ? current.toString() : current + MORE_SUFFIX);
        }

        return pages;
    }

    /**
     * Splits a challenge message into pages, splitting only after {@code maxEntriesPerPage}
     * entries have been placed on the current page.  A character-budget check is also applied:
     * a page is closed early if adding the next entry would push it past the page budget
     * ({@value MAX_CHALLENGE_LENGTH} characters minus the suffix length).  The first entry of every
     * page is always included even if it alone would exceed the budget.  {@value MORE_SUFFIX} is
     * appended to every page when there are multiple pages.
     *
     * <p>The {@code fullMessage} is expected to have its first line as the prompt/title line,
     * followed by entries each on their own line. The title line is repeated on every page.
     *
     * @param fullMessage       the complete challenge message
     * @param maxEntriesPerPage maximum number of entries per page
     * @return an ordered list of pages
     */
    public static List<String> buildPagesByEntryCount(String fullMessage, int maxEntriesPerPage) {
        String[] lines = fullMessage.split("\n");
        // lines[0] is the prompt/title line; the rest are entry lines
        int entryCount = lines.length - 1;
        // This returns one page only when both the entry cap and the character limit are met.
        // Otherwise even a short message with too many entries gets paged.
        if (entryCount <= maxEntriesPerPage && fullMessage.length() <= MAX_CHALLENGE_LENGTH) {
            return Arrays.asList(fullMessage);
        }

        String header = lines[0];
        List<String> pages = new ArrayList<>();

        int lineIdx = 1; // start of entries
        while (lineIdx < lines.length) {
            // Every page starts with the title line, so the title's length is charged against each
            // page's budget.
            StringBuilder page = new StringBuilder(header);

            int count = 0;
            while (lineIdx < lines.length && count < maxEntriesPerPage) {
                String entry = lines[lineIdx];
                int projected = page.length() + 1 + entry.length(); // +1 for the newline
                // The first entry of a page is always added, so the loop always moves forward and
                // a long entry cannot stall it.
                if (count > 0 && projected > PAGE_BUDGET) {
                    break; // char budget reached before entry cap
                }
                page.append("\n").append(entry);
                lineIdx++;
                count++;
            }

            boolean hasMore = lineIdx < lines.length;
            // A later page has more pages before it, so it still gets the suffix even when it is
            // the last one.
            boolean multiPage = hasMore || !pages.isEmpty();
            pages.add(multiPage ? page + MORE_SUFFIX : page.toString());
        }

        return pages;
    }

    /**
     * Returns {@code true} when {@code input} is one of the four pagination navigation
     * commands (case-insensitive): {@code n}, {@code next}, {@code p}, {@code prev}.
     *
     * @param input the raw user input
     * @return {@code true} if the input is a pagination navigation command
     */
    public static boolean isPaginationInput(String input) {
        return "n".equalsIgnoreCase(input)
                || "next".equalsIgnoreCase(input)
                || "p".equalsIgnoreCase(input)
                || "prev".equalsIgnoreCase(input);
    }

}
