package solrafen.faspmanager.test;

import solrafen.frameworks.util.PrintUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @brief Confirm list of expected result entries against actual result entries
 *
 */
public class ResultsChecker
{
    private boolean[] resultsSeen;
    private ArrayList<HashMap<String, String>> expectedResults;
    private String messagePrefix;

    // Initialize the results checker with a list of expected results and the prefix to prepend to debug
    // messages, and initializes the found results array.
    public ResultsChecker(ArrayList<HashMap<String, String>> expectedResults, String messagePrefix)
    {
        this.expectedResults = expectedResults;
        this.messagePrefix = messagePrefix;
        // Flag i belongs to expectedResults entry i. An empty expected list makes
        // seenAllExpected() true at once.
        resultsSeen = new boolean[expectedResults.size()];
        for (int i = 0; i < resultsSeen.length; i++)
            resultsSeen[i] = false;
    }

    // Process actual result entry, and flag it in found results array
    public void processResult(HashMap<String, String> result)
    {
        boolean match = false;

        for (HashMap<String, String> expected : expectedResults)
        {
            // For each result, assume that we have a match
            match = true;
            // If there is a no match, break out of loop
            for (String field : expected.keySet())
                if (!expected.get(field).equals(result.get(field)))
                {
                    match = false;
                    break;
                }

            if (match)
            {
                System.out.println(messagePrefix + " Found match at position " + expectedResults.indexOf(expected) + ": " + PrintUtils.stringFromHashMap(expected));
                // indexOf compares map contents, so among equal expected entries the first one is
                // always the one flagged.
                resultsSeen[expectedResults.indexOf(expected)] = true;
                break;
            }
        }

        if (!match)
            System.out.println(messagePrefix + " No match found for: " + PrintUtils.stringFromHashMap(result));
    }

    // Check whether we have seen all expected results
    public boolean seenAllExpected()
    {
        boolean seenAll = true;
        // Reports every missing entry before returning, not just the first.
        for (int i = 0; i < resultsSeen.length; i++)
            if (!resultsSeen[i])
            {
                System.out.println(messagePrefix + " No result seen for: " + PrintUtils.stringFromHashMap(expectedResults.get(i)));
                seenAll = false;
            }

        return seenAll;
    }
}
