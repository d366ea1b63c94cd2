package com.renbera.mhly.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import java.lang.reflect.ParameterizedType

/**
 * A Fragment that inflates [layoutId], binds the view into [binding] through the binding class's
 * static bind(View), then calls initView() and initData().
 */
abstract class EngineFragment<B : Any>(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    lateinit var binding: B

    abstract fun initView()

    abstract fun initData()

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bindingClass =
            (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<B>
        binding = bindingClass.getMethod("bind", View::class.java).invoke(null, view) as B
        initView()
        initData()
    }
}
