package br.com.evdalor.toolkit.domain.entity

/**
 * Representation of an object in presentation view as an EditText, Checkbox, etc
 *
 * @property ID The View ID in the XML file
 */
interface FieldID {
    /**
     * Must be a view ID that findViewById on the hosting activity can resolve.
     */
    val ID: Int
}
