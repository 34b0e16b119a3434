package app.garrerel.customer.ui
