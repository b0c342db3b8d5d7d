// Stand-in for firebase-database-ktx (not served from the package registries here): the in-memory
// FirebaseDatabase of this process, as `Firebase.database`.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase get() = FirebaseDatabase.getInstance()
