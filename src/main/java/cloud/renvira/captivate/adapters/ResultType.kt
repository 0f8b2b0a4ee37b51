/*
 * Two kinds of search result: a user or a hashtag.
 */
package cloud.renvira.captivate.adapters

enum class ResultType {
    USER,
    TAG
}
