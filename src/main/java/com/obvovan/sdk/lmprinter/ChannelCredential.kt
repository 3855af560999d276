/*
 * Holds a channel credential. The only public factory, printerAdminPassword, goes through the
 * private Builder, and the type is always PrinterAdminPassword, the single enum value.
 */
package com.obvovan.sdk.lmprinter

data class ChannelCredential private constructor(
    internal var password: String?,
    internal val type: Type,
) {
    enum class Type {
        PrinterAdminPassword,
    }

	companion object {
        fun printerAdminPassword(password: String): ChannelCredential {
            return Builder().password(password).build()
        }
    }

    private class Builder {
        /**
         * Printer admin password.
         */
        var password: String? = null
            private set

        var type: Type = Type.PrinterAdminPassword
            private set

        /**
         * Printer admin password.
         */
        fun password(password: String): Builder {
            this.password = password
            return this
        }

        fun type(type: Type): Builder {
            this.type = type
            return this
        }

        /**
         * password is null here if password() was never called; printerAdminPassword always sets
         * it first.
         */
        fun build(): ChannelCredential {
            return ChannelCredential(this.password, this.type)
        }
    }
}
