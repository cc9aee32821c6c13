package app.tcd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Informational lines and problems of one check, each in the order they were added.
 */
public final class ValidationReport
{
    private final List<String> infos = new ArrayList<>();
    private final List<String> problems = new ArrayList<>();

    public void addInfo(String info) { infos.add(info); }
    public void addProblem(String problem) { problems.add(problem); }

    public List<String> getInfos() { return Collections.unmodifiableList(infos); }
    public List<String> getProblems() { return Collections.unmodifiableList(problems); }
}
