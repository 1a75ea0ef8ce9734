/*
 * Plugs caller identification into Spring MVC, so any controller parameter of type
 * AuthorizationContext is filled from the request instead of the body. As a configuration class it
 * registers itself in addArgumentResolvers; Spring then asks supportsParameter for each handler
 * parameter and calls resolveArgument for the ones it accepts.
 */
package de.braretix.people.authorization

import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.permission.client.model.Role
import org.springframework.context.annotation.Configuration
import org.springframework.core.MethodParameter
import org.springframework.http.HttpStatus
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/**
 * Builds the [AuthorizationContext] of a controller call from the headers that the sign-in gateway sets:
 * `X-Tenant-Id`, `X-Profile-Id` and `X-Roles` (role texts separated by spaces). A missing header answers 401.
 */
@Configuration
class AuthorizationContextResolver : HandlerMethodArgumentResolver, WebMvcConfigurer {

    /**
     * Adds this same instance; without it supportsParameter and resolveArgument are never
     * consulted.
     */
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(this)
    }

    /**
     * Compares the declared type exactly, so only parameters declared as AuthorizationContext are
     * resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean =
        parameter.parameterType == AuthorizationContext::class.java

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): AuthorizationContext {
        // Reads one header or answers 401; headers are read tenant, profile, roles, so the first
        // missing one is named.
        fun header(name: String) = webRequest.getHeader(name)
            ?: throw ResponseStatusException(HttpStatus.UNAUTHORIZED, "Missing header $name")
        // Roles split on single spaces with blanks dropped, so `a  b` gives roles a and b; a
        // present but empty X-Roles gives no roles rather than 401.
        return AuthorizationContext(
            TenantId.parse(header("X-Tenant-Id")),
            ProfileId.parse(header("X-Profile-Id")),
            header("X-Roles").split(' ').filter { it.isNotBlank() }.map(Role::create).toSet()
        )
    }
}
