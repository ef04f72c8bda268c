/*
 * Raw Comparator whose mode picks both the element type and the ordering; elements of the wrong
 * type fail with ClassCastException at the cast.
 */
package app.aurora;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (mode) {
            case 0:
                File fileA = (File) left;
                File fileB = (File) right;
                // Least recently modified files come first.
                return Long.compare(fileA.lastModified(), fileB.lastModified());
            case 1:
                String[] entryA = (String[]) left;
                String[] entryB = (String[]) right;

                // Rank 0 for the first key, 1 for "aurora_pro", 2 for anything else; lower ranks
                // sort first and equal ranks compare as 0.
                int rankA = "com.example.app.all".equals(entryA[0]) ? 0 : "aurora_pro".equals(entryA[0]) ? 1 : 2;
                int rankB = "com.example.app.all".equals(entryB[0]) ? 0 : "aurora_pro".equals(entryB[0]) ? 1 : 2;
                return Integer.compare(rankA, rankB);
            case 2:
                TimedCoordinate2 pointA = (TimedCoordinate2) left;
                TimedCoordinate2 pointB = (TimedCoordinate2) right;
                // Modes 2 to 4 all sort ascending by their time field.
                return Long.compare(pointA.timestamp, pointB.timestamp);
            case 3:
                WindSampleParams paramA = (WindSampleParams) left;
                WindSampleParams paramB = (WindSampleParams) right;
                return Long.compare(paramA.startTime, paramB.startTime);
            case 4:
                DataPoint dataA = (DataPoint) left;
                DataPoint dataB = (DataPoint) right;
                return Long.compare(dataA.timestamp, dataB.timestamp);
            default:
                // Shorter arrays sort first whatever their content; equal lengths compare byte by
                // byte as signed values, so 0x80 (-128) sorts before 0x01. Both differences fit in
                // an int, so the subtraction cannot overflow.
                byte[] bytesA = (byte[]) left;
                byte[] bytesB = (byte[]) right;
                if (bytesA.length != bytesB.length) {
                    return bytesA.length - bytesB.length;
                } else {
                    for (int i = 0; i < bytesA.length; ++i) {
                        if (bytesA[i] != bytesB[i]) {
                            return bytesA[i] - bytesB[i];
                        }
                    }

                    return 0;
                }
        }
    }
}
