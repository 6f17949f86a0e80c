// The app's cloud code (the app's own server code is not in the repository): every cloud function
// that the app calls, doing its work on this server's data.
