// Stand-in for the host UI framework's text field model.
package noria.model.components

data class TextInputData(val text: String)
