/*
 * Classifies why a record creation failed. UNCONFIRMED stands apart because the server may already
 * hold the object, so a retry could create a duplicate.
 */
package com.garrolio.app.records

enum class CreationProblem {
    /** Données refusées localement, corrigeables par l'utilisateur. */
    INVALID_INPUT,
    /** Session, autorisation ou privilège refusé. */
    DENIED,
    /** Erreur réseau ou délai du client. */
    NETWORK,
    /** Conflit : rafraîchissement requis. */
    CONFLICT,
    /** Erreur serveur ou réponse inutilisable. */
    UNAVAILABLE,
    /** Le serveur a éventuellement créé l'objet mais ne peut pas le confirmer. */
    UNCONFIRMED
}
