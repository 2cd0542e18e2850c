package driver

import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Interceptor
import org.robolectric.internal.bytecode.MethodRef
import org.robolectric.internal.bytecode.MethodSignature
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.Function
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.Calendar

/**
 * Robolectric for the run driver: the app's Calendar.getInstance() reads the phone's clock (the one
 * `idle` moves), as its System.currentTimeMillis() does, instead of the machine's.
 */
class PhoneClockRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun findInterceptors(): Collection<Interceptor> = super.findInterceptors() + CalendarInterceptor()
}

/** Made again inside the sandbox by Robolectric, so that PhoneClock there reads the sandbox's clock. */
class CalendarInterceptor : Interceptor(MethodRef(Calendar::class.java, "getInstance")) {
    override fun handle(methodSignature: MethodSignature): Function<Any, Any> = throw UnsupportedOperationException()

    override fun getMethodHandle(methodName: String, type: MethodType): MethodHandle =
        MethodHandles.publicLookup().findStatic(if (type.parameterCount() == 0) PhoneClock::class.java else Calendar::class.java, methodName, type)
}

object PhoneClock {
    @JvmStatic
    fun getInstance(): Calendar = Calendar.getInstance().apply { timeInMillis = ShadowSystem.currentTimeMillis() }
}
