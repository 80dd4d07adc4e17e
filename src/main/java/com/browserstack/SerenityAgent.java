/*
 * Hooks test reporting into a Serenity run when the JVM starts with this agent. premain reads
 * browserstack.yml and opens the TestOps build only when testObservability is true. It then
 * registers a transformer that rewrites just two classes as they load: StepEventBus gets the
 * listener's snippets at test and step lifecycle points. RemoteWebDriver records each new session
 * in BrowserStackDriverMap under the starting thread's ID, narrowed to int. Any other class, or a
 * patch that fails, loads unchanged.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.time.Instant;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * Entry point of the agent (-javaagent). Opens the TestOps build, then patches Serenity's
 * StepEventBus with the listener's snippets and Selenium's RemoteWebDriver so that each session
 * is registered for the thread that started it.
 */
public class SerenityAgent {

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // config is null without a readable browserstack.yml, so the build is skipped, but the
        // transformer below is registered in every case.
        if(config != null && config.isTestOpsSession()) {
            ObservabilityUtilityMethods.launchTestOpsBuild(config);
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                // Class names arrive in internal slash form; returning null tells the JVM to keep
                // the original bytes.
                if(!"net/thucydides/core/steps/StepEventBus".equals(className) && !"org/openqa/selenium/remote/RemoteWebDriver".equals(className)) return null;
                try {
                    // The pool with system paths plus the loader's path lets Javassist resolve
                    // types such as Story or StepFailure that only the application loader can see.
                    ClassPool pool = new ClassPool(true);
                    pool.appendClassPath(new LoaderClassPath(loader));
                    // The class is built from the bytes being loaded, so the patches apply to
                    // exactly what the JVM is defining.
                    CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                    if(className.endsWith("StepEventBus")) {
                        // Each descriptor picks one overload; if any signature is missing, the
                        // catch returns null and the whole class stays unpatched, not half
                        // patched.
                        ctClass.getMethod("testSuiteStarted", "(Lnet/thucydides/core/model/Story;)V").insertBefore("com.browserstack.serenityListeners.SerenityEventListener.testStoryStarted();");
                        // insertAfter runs the snippet only when the body returns normally.
                        ctClass.getMethod("testStarted", "(Ljava/lang/String;Ljava/lang/String;)V").insertAfter(SerenityEventListener.getTestStartedPatch());
                        // Before the body, which clears the current test.
                        ctClass.getMethod("testFinished", "(ZLjava/time/ZonedDateTime;)V").insertBefore(SerenityEventListener.getTestFinishedPatch());
                        // Every step event shares one snippet generator and passes its own label.
                        ctClass.getMethod("stepStarted", "(Lnet/thucydides/core/steps/ExecutedStepDescription;Z)V").insertBefore(SerenityEventListener.getStepMethodPatch("START"));
                        // Before the body, which pops the step that the snippets peek at.
                        ctClass.getMethod("stepFinished", "()V").insertBefore(SerenityEventListener.getStepMethodPatch("FINISH"));
                        ctClass.getMethod("stepFailed", "(Lnet/thucydides/core/steps/StepFailure;)V").insertBefore(SerenityEventListener.getStepMethodPatch("FAILED"));
                        ctClass.getMethod("stepIgnored", "()V").insertBefore(SerenityEventListener.getStepMethodPatch("IGNORED"));
                        ctClass.getMethod("stepPending", "(Ljava/lang/String;)V").insertBefore(SerenityEventListener.getStepMethodPatch("PENDING"));
                    } else {
                        // After startSession returns, this is the driver; a later session on the
                        // same thread replaces the earlier entry.
                        ctClass.getDeclaredMethod("startSession").insertAfter("com.browserstack.utils.BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().put(java.lang.Integer.valueOf((int) java.lang.Thread.currentThread().getId()), new com.browserstack.config.TestNgCurrentRemoteWebdriver(this));");
                    }
                    byte[] patched = ctClass.toBytecode();
                    // The bytecode is taken first; detaching then drops the frozen class from the
                    // pool.
                    ctClass.detach();
                    return patched;
                } catch (final Throwable e) {
                    // Throwable is caught so a patch failure never stops the class from loading;
                    // it is logged and the original bytes are kept.
                    LogReportingAPI.observabilityDebug("\n["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in patching " + className + " : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
                    return null;
                }
            }
        });
    }
}
