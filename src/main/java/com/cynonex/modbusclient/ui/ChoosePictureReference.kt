package com.cynonex.modbusclient.ui

import com.cynonex.modbusclient.ProjectImage

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to DesignerFragment.choosePicture with arity 2. The name and JVM signature must
 * match that method exactly.
 */
class ChoosePictureReference(
    receiver: Any,
) : Function2<Function1<ProjectImage, Unit>, Function1<String, Unit>, Unit>, FunctionReferenceImpl(
    2,
    receiver,
    DesignerFragment::class.java,
    "choosePicture",
    "choosePicture(Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function1;)V",
    0
) {
    override fun invoke(p1: Function1<ProjectImage, Unit>, p2: Function1<String, Unit>) {
        (receiver as DesignerFragment).choosePicture(p1, p2)
    }
}
