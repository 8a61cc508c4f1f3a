// Stand-in for the host's project templates: a template builds projects of its type.
package jetbrains.charisma.persistent.project;

import jetbrains.youtrack.core.persistent.issue.XdProjectType;

public class ProjectTemplate {
  private final XdProjectType type;

  public ProjectTemplate(XdProjectType type) {
    this.type = type;
  }

  /** A builder of a new project of the template's type. */
  public ProjectBuilder getProjectBuilder() {
    return new ProjectBuilder(type);
  }
}
