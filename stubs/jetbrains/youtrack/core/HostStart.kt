// Stand-in for the host's start and stop: the Spring context over the module's and the stand-ins' beans, the migrations, the cron jobs and the application states.
package jetbrains.youtrack.core

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.api.events.IssueEvents
import jetbrains.youtrack.api.importConfig.ImportTransactionListener
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.annotation.AnnotationAwareOrderComparator
import org.springframework.core.type.filter.AssignableTypeFilter

object HostStart {
    /** The module's packages. */
    val MODULE_PACKAGES = arrayOf("jetbrains.youtrack.imports", "jetbrains.youtrack.integration")

    /** The stand-ins' beans are under this package. */
    const val HOST_PACKAGE = "jetbrains"

    @Volatile
    var context: AnnotationConfigApplicationContext? = null
        private set

    /**
     * Starts the context, runs the migrations not run yet, schedules the cron jobs and announces
     * the RUNNING state.
     */
    @Synchronized
    fun start(): AnnotationConfigApplicationContext {
        context?.let { return it }
        val ctx = AnnotationConfigApplicationContext()
        ServiceLocator.context = ctx
        // the module's legacy persistent classes register themselves
        ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AssignableTypeFilter(BasePersistentClassImpl::class.java)) }
            .let { scanner -> MODULE_PACKAGES.flatMap { scanner.findCandidateComponents(it) } }
            .forEach { (Class.forName(it.beanClassName).getDeclaredConstructor().newInstance() as BasePersistentClassImpl).run() }
        ctx.beanFactory.registerSingleton("transientChangesMultiplexer", TransientChangesMultiplexer())
        ClassPathBeanDefinitionScanner(ctx).apply {
            // beans that the host finds by their type, not by an annotation
            addIncludeFilter(AssignableTypeFilter(XdRefactoring::class.java))
            addIncludeFilter(AssignableTypeFilter(ImportTransactionListener::class.java))
        }.scan(*MODULE_PACKAGES, HOST_PACKAGE)
        ctx.refresh()
        context = ctx

        ctx.getBeansOfType(ImportTransactionListener::class.java).values.forEach(TransientEntityStore.instance::addListener)
        TransientEntityStore.instance.addListener(IssueEvents)
        ctx.getBeansOfType(ServiceLocatorListener::class.java).values.forEach { it.onAfterInit() }
        // Ordered ones by their order, the others by class name
        val refactorings = ctx.getBeansOfType(XdRefactoring::class.java).values.sortedBy { it.javaClass.name }
        RefactoringUtil.runRefactorings(refactorings.sortedWith(AnnotationAwareOrderComparator.INSTANCE))
        ctx.getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.schedule() }
        ctx.getBean(ApplicationStateHolder::class.java).set(ApplicationState.RUNNING)
        return ctx
    }

    /** Announces SHUTTING_DOWN, stops the cron jobs and the listeners, then closes the context. */
    @Synchronized
    fun stop() {
        val ctx = context ?: return
        val state = ctx.getBean(ApplicationStateHolder::class.java)
        state.set(ApplicationState.SHUTTING_DOWN)
        ctx.getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.unschedule() }
        ctx.getBeansOfType(ImportTransactionListener::class.java).values.forEach(TransientEntityStore.instance::removeListener)
        TransientEntityStore.instance.removeListener(IssueEvents)
        state.set(ApplicationState.STOPPED)
        ctx.close()
        context = null
        ServiceLocator.context = null
    }
}
