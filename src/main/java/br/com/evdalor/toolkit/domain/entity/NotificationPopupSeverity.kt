package br.com.evdalor.toolkit.domain.entity

/**
 * The difference in severity between to type of notification warnings
 */
enum class NotificationPopupSeverity{
    ERROR,
    WARNING
}
