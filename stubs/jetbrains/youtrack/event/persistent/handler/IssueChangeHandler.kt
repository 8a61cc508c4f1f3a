// Stand-in for the host's change handler of issues (the bean "issueChangeHandler").
package jetbrains.youtrack.event.persistent.handler

import jetbrains.youtrack.event.persistent.ChangeHandler
import jetbrains.youtrack.event.persistent.XdImportedEvent
import org.springframework.stereotype.Component

@Component("issueChangeHandler")
open class IssueChangeHandler : ChangeHandler<XdImportedEvent>(XdImportedEvent)
