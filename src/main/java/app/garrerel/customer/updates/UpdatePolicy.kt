package app.garrerel.customer.updates

data class UpdatePolicy(val latestCode: Int, val minimumCode: Int, val version: String, val notes: String, val downloadUrl: String, val enabled: Boolean = true) {
    fun available(current: Int) = enabled && latestCode > current
    /**
     * Required implies available, so a disabled policy never forces an update.
     */
    fun required(current: Int) = available(current) && minimumCode > current
}
